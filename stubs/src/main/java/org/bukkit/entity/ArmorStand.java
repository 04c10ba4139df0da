// Stand-in for the Bukkit API interface org.bukkit.entity.ArmorStand (written for this project's calls).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setItemInHand(ItemStack item);

    void setHelmet(ItemStack item);

    ItemStack getHelmet();

    EulerAngle getHeadPose();

    void setHeadPose(EulerAngle pose);

    void setBodyPose(EulerAngle pose);

    void setLeftArmPose(EulerAngle pose);

    void setRightArmPose(EulerAngle pose);

    void setLeftLegPose(EulerAngle pose);

    void setRightLegPose(EulerAngle pose);

    void setBasePlate(boolean basePlate);

    void setVisible(boolean visible);

    boolean isVisible();

    void setArms(boolean arms);

    void setSmall(boolean small);

    boolean isSmall();

    void setMarker(boolean marker);

    boolean isMarker();
}
