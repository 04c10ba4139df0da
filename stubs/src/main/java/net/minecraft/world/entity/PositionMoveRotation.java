// Stand-in for the Minecraft server record net.minecraft.world.entity.PositionMoveRotation (written for this project's calls).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3D;

/** Position, movement, yaw and pitch. */
public record PositionMoveRotation(Vec3D a, Vec3D b, float c, float d) {
    public static PositionMoveRotation a(Entity entity) {
        // Movement is always zero here, not the entity's own.
        return new PositionMoveRotation(new Vec3D(entity.x, entity.y, entity.z), new Vec3D(0, 0, 0), entity.yaw, entity.pitch);
    }
}
