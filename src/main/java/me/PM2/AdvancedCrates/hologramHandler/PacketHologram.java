/*
 * Keeps one armor-stand entity created through an INMSHandler, and a set of prebuilt packets that
 * can be replayed to players so each of them sees the stand. Every constructor follows the same
 * order: it asks the handler for the entity, wraps its Bukkit LivingEntity in a weak reference,
 * builds the spawn, metadata and destroy packets, and then keeps the first metadata packet as the
 * original. When a stand is small and the server is at least 1.19 R3 but below 1.21 R4, it is
 * placed 0.99 blocks lower, both when it is created and when it is teleported. sendAllPackets and
 * getAllPackets put the stored packets in order: spawn plus original metadata on a forced spawn,
 * otherwise the current metadata, then equipment, then teleport.
 */
package me.PM2.AdvancedCrates.hologramHandler;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class PacketHologram {

	/**
	 * Handler-side entity object; every pose, name, visibility and packet call passes it back to
	 * the handler.
	 */
	private Object hologram;
	private ItemStack itemInHand;
	private ItemStack itemOnHead;
	
	private String name;
	private Reward reward;
	private Location loc;
	/**
	 * Weak reference, so getLivingEntity and the packet builders that read it can see null once
	 * the entity has been collected.
	 */
	private WeakReference<LivingEntity> livingEntity;
	private Object entityLiving;
	INMSHandler handler;
	
	private Object spawnPacket = null;
	/**
	 * A CopyOnWriteArrayList lets sendAllPackets iterate over a snapshot while another thread adds
	 * to or clears the list, without a ConcurrentModificationException.
	 */
	private List<Object> equipmentPacket = new CopyOnWriteArrayList<>();
	private Object metadataPacket = null;
	/**
	 * Metadata as it stood right after construction; forced spawns resend this instead of any
	 * later metadata packet.
	 */
	private Object originalMetadataPacket = null;
	private Object destroyPacket = null;
	private Object teleportPacket = null;
	/**
	 * Neither flag is read in this class; they are only stored and returned for callers.
	 */
	private boolean timeToDestroy = false;
	private boolean small;
	private boolean needToSpawn = false;



	/**
	 * The stand counts as small only when the name is non-empty. For example, on 1.20 with name
	 * "A" and yShift 64.5, the location drops by 0.99 and yShift becomes 63.51; with an empty
	 * name, neither value is shifted. The pose is set before any packet is built, so the first
	 * metadata packet already carries it.
	 */
	public PacketHologram(String name, Location loc, double yShift, INMSHandler handler, float x, float y, float z){
		small = false;
		if(name.length() > 0)
			setSmall(true);
		this.handler = handler;
		this.name = name;
		this.loc = loc;

        hologram = handler.getEntityArmorStand(name,  small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? yShift - 0.99 : yShift);
        handler.setRightArmPose(hologram, x, y, z);

		livingEntity = new WeakReference<>(handler.getLivingEntity(hologram));
		// Packets are built only after the entity exists, because the spawn and destroy packets
		// read the Bukkit entity and the metadata packet reads the handler entity.
		createSpawnPacket();
		createMetadataPacket();
		createDestroyPacket();
		// Keeps a reference to the first metadata packet, so a later setMetadataPacket or
		// createMetadataPacket leaves the original unchanged.
		originalMetadataPacket = metadataPacket;
	}

	public PacketHologram(String name, Location loc, double yShift, INMSHandler handler){
		small = false;
		if(name.length() > 0)
			setSmall(true);
		this.handler = handler;
		this.name = name;
		this.loc = loc;

        hologram = handler.getEntityArmorStand(name, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? yShift - 0.99 : yShift, true);

		livingEntity = new WeakReference<>(handler.getLivingEntity(hologram));
		createSpawnPacket();
		createMetadataPacket();
		createDestroyPacket();
		originalMetadataPacket = metadataPacket;
	}

	/**
	 * Here isSmall is only passed on to the handler; the small field, and so the 0.99 shift, still
	 * depends only on whether the name is non-empty.
	 */
	public PacketHologram(String name, Location loc, double yShift, INMSHandler handler, boolean isSmall){
		small = false;
		if(name.length() > 0)
			setSmall(true);
		this.handler = handler;
		this.name = name;
		this.loc = loc;

        hologram = handler.getEntityArmorStand(name,  small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? yShift - 0.99 : yShift, isSmall);

		livingEntity = new WeakReference<>(handler.getLivingEntity(hologram));
		createSpawnPacket();
		createMetadataPacket();
		createDestroyPacket();
		originalMetadataPacket = metadataPacket;
	}

	/**
	 * The Y shift comes from loc.getY(). When marker is true the stand is small and goes to the
	 * handler's four-argument form with true; otherwise small stays false, so the shifted branches
	 * in the else call never apply.
	 */
	public PacketHologram(String name, Location loc, INMSHandler handler, boolean marker){
		this.handler = handler;
		this.name = name;
		this.loc = loc;

		small = false;
		if(marker) {
			setSmall(true);
			hologram = handler.getEntityArmorStand(name, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.getY() - 0.99 : loc.getY(), true);
		}else {
			hologram = handler.getEntityArmorStand(name, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.getY() - 0.99 : loc.getY());
		}

		livingEntity = new WeakReference<>(handler.getLivingEntity(hologram));
		createSpawnPacket();
		createMetadataPacket();
		createDestroyPacket();
		originalMetadataPacket = metadataPacket;
	}

	/**
	 * small is not reset here, so it keeps the field default of false unless isSmall is true. In
	 * that case marker and true go to the handler, and the 0.99 shift applies on the affected
	 * versions.
	 */
	public PacketHologram(String name, Location loc, INMSHandler handler, boolean isSmall, boolean marker){
		this.handler = handler;
		this.name = name;
		this.loc = loc;

		if(isSmall) {
			setSmall(true);
			hologram = handler.getEntityArmorStand(name, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.getY() - 0.99 : loc.getY(), marker, true);
		}else {
			hologram = handler.getEntityArmorStand(name, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.clone().add(0, -0.99, 0) : loc, small && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) ? loc.getY() - 0.99 : loc.getY());
		}

		livingEntity = new WeakReference<>(handler.getLivingEntity(hologram));
		createSpawnPacket();
		createMetadataPacket();
		createDestroyPacket();
		originalMetadataPacket = metadataPacket;
	}

	public INMSHandler getHandler() {
		return handler;
	}

	public void setHandler(INMSHandler handler) {
		this.handler = handler;
	}

	/**
	 * The entity gets the colorized text while the name field keeps the raw text. The stand is
	 * then marked small, which changes how later teleports shift it. metadataPacket is not rebuilt
	 * here.
	 */
	public void setCustomName(String name){
		handler.setCustomName(hologram, Common.colorize(name));
		this.name = name;
		setSmall(true);

	}

	public Object getHologram() {
		return hologram;
	}

	public void setHologram(Object hologram) {
		this.hologram = hologram;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
	}

	public void setItemInHand(ItemStack itemInHand) {
		this.itemInHand = itemInHand;
	}

	public ItemStack getItemOnHead() {
		return itemOnHead;
	}

	public void setItemOnHead(ItemStack itemOnHead) {
		this.itemOnHead = itemOnHead;
	}

	public void setInvisible(boolean v){
		handler.setInvisible(hologram, v);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Reward getReward() {
		return reward;
	}

	public void setReward(Reward reward) {
		this.reward = reward;
	}

	public Location getLocation() {
		return loc;
	}

	public void setLocation(Location loc) {
		this.loc = loc;
	}

	/**
	 * Returns null once the weakly held entity has been collected.
	 */
	public LivingEntity getLivingEntity(){
		return livingEntity.get();
	}

	public void teleport(Location loc){
        // Small holograms are shifted down by 0.99 from 1.19 R3 up to (not including) 1.21 R4
        if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4) && small)
        handler.teleport(loc.clone().add(0, -0.99, 0), hologram);
        else
        handler.teleport(loc, hologram);
		// The stored location is the requested point without the 0.99 shift, so getLocation does
		// not show the offset.
		setLocation(loc);
	}

	public void setLivingEntity(LivingEntity livingEntity) {
		this.livingEntity = new WeakReference<>(livingEntity);
	}
	
	public Object getEntityLiving() {
		return entityLiving;
	}

	public void setEntityLiving(Object entityLiving) {
		this.entityLiving = entityLiving;
	}

	public Object getSpawnPacket(){
		return spawnPacket;
	}

	public void createSpawnPacket(){
		spawnPacket = handler.getSpawnPacket(livingEntity.get());
	}

	public void setSpawnPacket(Object spawnPacket) {
		this.spawnPacket = spawnPacket;
	}

	public void addEquipmentPacket(Object e){
		equipmentPacket.add(e);
	}

	public void setEquipmentPacket(List<Object> equipmentPacket) {
		this.equipmentPacket = equipmentPacket;
	}

	/**
	 * Clearing first leaves exactly one equipment packet, so a hand item replaces any helmet or
	 * earlier hand packet queued before.
	 */
	public void createEquipmentPacket(ItemStack item){
		itemInHand = item;
		equipmentPacket.clear();
		equipmentPacket.add(handler.getPacketEntityEquipmentHand(hologram, item));
	}

	/**
	 * Also clears the list, so a helmet replaces a queued hand packet; itemOnHead is not updated
	 * here, unlike itemInHand in the hand variant.
	 */
	public void createEquipmentPacketHelmet(ItemStack item){
		equipmentPacket.clear();
		equipmentPacket.add(handler.getPacketEntityEquipmentHead(hologram, item));
	}

	public void getShowHandsPacket(){

	}

	public void setShowHands(boolean b){

	}

	/**
	 * The createAndGet methods build a packet without storing it; callers that want it replayed
	 * must pass it to addEquipmentPacket.
	 */
	public Object createAndGetEquipmentPacketHand(ItemStack item){
		return handler.getPacketEntityEquipmentHand(hologram, item);
	}

	public Object createAndGetEquipmentPacketHelmet(ItemStack item){
		return handler.getPacketEntityEquipmentHead(hologram, item);
	}

	public Object createAndGetEquipmentPacketChest(ItemStack item){
		return handler.getPacketEntityEquipmentBody(hologram, item);
	}

	public Object createAndGetEquipmentPacketLegs(ItemStack item){
		return handler.getPacketEntityEquipmentLegs(hologram, item);
	}

	public Object createAndGetEquipmentPacketBoots(ItemStack item){
		return handler.getPacketEntityEquipmentBoots(hologram, item);
	}
	
	public Object getMetadataPacket() {
		return metadataPacket;
	}
	
	public void createMetadataPacket() {
		metadataPacket = handler.getPacketEntityMetadata(hologram);
	}

	public void setMetadataPacket(Object metadataPacket) {
		this.metadataPacket = metadataPacket;
	}

	/**
	 * Built from the current weakly held entity, which may be null if it has already been
	 * collected.
	 */
	public void createDestroyPacket(){
		destroyPacket = handler.getDestroyPacket(livingEntity.get());
	}
	public Object getDestroyPacket(){
		return destroyPacket;
	}

	public void setDestroyPacket(Object destroyPacket) {
		this.destroyPacket = destroyPacket;
	}

	/**
	 * No constructor calls this, so teleportPacket stays null until it is built or set, and the
	 * send methods skip it until then.
	 */
	public void createTeleportPacket(){
		teleportPacket = handler.getTeleportPacket(livingEntity.get());
	}
	
	public Object getTeleportPacket() {
		return teleportPacket;
	}

	public void setTeleportPacket(Object teleportPacket) {
		this.teleportPacket = teleportPacket;
	}

	/**
	 * runTask defers removal of the server-side entity to the next tick on the main server thread,
	 * as Bukkit requires for world changes; no destroy packet is sent to players here.
	 */
	public void removeEntity(){
		new BukkitRunnable() {
			@Override
			public void run() {
				livingEntity.get().remove();
			}
		}.runTask(MonthlyCrate.getInstance());
	}

	public void sendAllPackets(Player p){
		sendAllPackets(p, false);
	}

	public void setRightArmPose(float x, float y, float z){
		handler.setRightArmPose(hologram, x, y, z);
	}

	public void setLeftArmPose(float x, float y, float z){
		handler.setLeftArmPose(hologram, x, y, z);
	}

	public void setLeftLegPose(float x, float y, float z){
		handler.setLeftLegPose(hologram, x, y, z);
	}

	public void setRightLegPose(float x, float y, float z){
		handler.setRightLegPose(hologram, x, y, z);
	}

	public void setBodyPose(float x, float y, float z){
		handler.setBodyPose(hologram, x, y, z);
	}

	public void setHeadPose(float x, float y, float z){
		handler.setHeadPose(hologram, x, y, z);
	}

	/**
	 * With forceSpawn, the spawn packet is sent first and then the original metadata, so a client
	 * that never saw the stand gets its initial state. Without it, only the current metadata is
	 * sent. The forced branch checks metadataPacket for null but sends originalMetadataPacket.
	 * Example: after setMetadataPacket(m), (p, false) sends m, and (p, true) sends spawn plus the
	 * constructor's metadata.
	 */
	public void sendAllPackets(Player p, boolean forceSpawn){

		if(forceSpawn && spawnPacket != null) {
			handler.sendPacket(p, spawnPacket);
		}

		if(metadataPacket != null && !forceSpawn) {
			handler.sendPacket(p, metadataPacket);
		}else if(metadataPacket != null && forceSpawn){
			handler.sendPacket(p, originalMetadataPacket);
		}

		if(equipmentPacket != null && !equipmentPacket.isEmpty()){
			// Equipment packets go out in list order, after the metadata.
			equipmentPacket.iterator().forEachRemaining(e -> handler.sendPacket(p, e));
		}


		if(teleportPacket != null) {
			handler.sendPacket(p, teleportPacket);
		}
	}

	/**
	 * Returns a new list each call, in the same order sendAllPackets uses; the forced branch here
	 * checks originalMetadataPacket itself rather than metadataPacket.
	 */
	public List<Object> getAllPackets(boolean forceSpawn){

		List<Object> packets = new ArrayList<>();

		if(forceSpawn) {
			if (spawnPacket != null) {
				packets.add(spawnPacket);
			}
			if(originalMetadataPacket != null) {
				packets.add(originalMetadataPacket);
			}
		}else{
			if(metadataPacket != null) {
				packets.add(metadataPacket);
			}
		}

		if(equipmentPacket != null && !equipmentPacket.isEmpty()){
			packets.addAll(equipmentPacket);
		}

		if(teleportPacket != null) {
			packets.add(teleportPacket);
		}

		return packets;
	}

	/**
	 * Sends the current metadata packet with no null check and ignores the original.
	 */
	public void sendMetaDataPacket(Player p){
		handler.sendPacket(p, metadataPacket);
	}

	public boolean isTimeToDestroy() {
		return timeToDestroy;
	}

	public void setTimeToDestroy(boolean timeToDestroy) {
		this.timeToDestroy = timeToDestroy;
	}

	public Object getOriginalMetadataPacket() {
		return originalMetadataPacket;
	}

	public void setOriginalMetadataPacket(Object originalMetadataPacket) {
		this.originalMetadataPacket = originalMetadataPacket;
	}

	public void setCustomNameVisible(boolean v){
		handler.setCustomNameVisible(hologram, v);
	}

	public boolean isSmall() {
		return small;
	}

	public void setSmall(boolean small) {
		this.small = small;
	}

	public List<Object> getEquipmentPacket() {
		return equipmentPacket;
	}

	public boolean isNeedToSpawn() {
		return needToSpawn;
	}

	public void setNeedToSpawn(boolean needToSpawn) {
		this.needToSpawn = needToSpawn;
	}
}
