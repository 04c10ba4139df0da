/*
 * Holds the state of one crate opening: the scheduled task's id and runnable, a tick counter,
 * holograms, the chosen reward, animation-stage objects, and the players shown chest or contraband
 * visuals. Each instance adds itself to MonthlyCrate.allRepeatingTaskHelpers when constructed and
 * gets a random UUID string as its opening id. The animation code sets and reads this state
 * through plain accessors. cancel stops the scheduler task whose id was last stored with
 * setTaskID.
 */
package me.PM2.AdvancedCrates.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationReward;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationRewardFinal;
import me.PM2.AdvancedCrates.animations.cosmic.CosmicAnimationEnd;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RepeatingTaskHelper {

    private String uniqueOpeningID;
    /**
     * Stays 0 until setTaskID is called, and cancel uses whatever value is stored.
     */
    private int taskID;
    /**
     * Starts at 0; increment adds one per call and setCounter overwrites it.
     */
    private int counter;
    private BukkitRunnable runnable;
    private PacketHologram holo;
    private ArmorStands holoReal;
    private Reward reward;
    private ContrabandAnimationRewardFinal MysteryFinalInstance;
    private CosmicAnimationEnd CosmicEndInstance;
    private ContrabandAnimationReward MysteryAnimationRewardInstance;
    private Location contrabandLocation;
    private Set<Player> contrabandShownToPlayers;

    /**
     * Starts at 0 and is only stored and returned here.
     */
    private byte direction;

    /**
     * Typed as Object, so any packet object can be held without this class naming its type.
     */
    private Object chestOpenPacket;
    /**
     * Both player sets start as empty HashSets, and their getters return the live set, so callers
     * that add players change this helper's state.
     */
    private Set<Player> shownToPlayers;

    private AnimationHandler animationHandler;

    /**
     * Because the constructor adds the helper to the global list, creating one is enough to
     * register it.
     */
    public RepeatingTaskHelper(){
        this.runnable = null;
        this.contrabandShownToPlayers = new HashSet<>();
        this.direction = 0;
        this.shownToPlayers = new HashSet<>();
        MonthlyCrate.allRepeatingTaskHelpers.add(this);
        this.uniqueOpeningID = UUID.randomUUID().toString();
    }

    public void increment(){
        this.counter++;
    }

    public int getCounter(){
        return counter;
    }

    public int getTaskID() {
        return taskID;
    }

    /**
     * Cancels only the scheduler task; other fields and the helper's entry in the global list are
     * left as they are.
     */
    public void cancel(){
        Bukkit.getScheduler().cancelTask(taskID);
    }

    /**
     * Null until setRunnable is called.
     */
    public BukkitRunnable getRunnable(){
        return this.runnable;
    }

    public PacketHologram getHolo(){
        return holo;
    }

    public ArmorStands getHoloReal(){
        return holoReal;
    }

    public Reward getReward(){
        return reward;
    }

    public ContrabandAnimationRewardFinal getMysteryFinalInstance() {
        return MysteryFinalInstance;
    }

    public CosmicAnimationEnd getCosmicEndInstance() {
        return CosmicEndInstance;
    }

    public void setMysteryFinalInstance(ContrabandAnimationRewardFinal carf){
        this.MysteryFinalInstance = carf;
    }

    public void setCosmicEndInstance(CosmicAnimationEnd end) {
        this.CosmicEndInstance = end;
    }


    public ContrabandAnimationReward getMysteryAnimationRewardInstance() {
        return MysteryAnimationRewardInstance;
    }

    public void setMysteryAnimationRewardInstance(ContrabandAnimationReward reward) {
        this.MysteryAnimationRewardInstance = reward;
    }

    public Location getContrabandLocation() {
        return contrabandLocation;
    }

    public void setContrabandLocation(Location contrabandLocation) {
        this.contrabandLocation = contrabandLocation;
    }

    public Set<Player> getContrabandShownToPlayers() {
        return contrabandShownToPlayers;
    }

    public void setContrabandShownToPlayers(Set<Player> contrabandShownToPlayers) {
        this.contrabandShownToPlayers = contrabandShownToPlayers;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public Object getChestOpenPacket() {
        return chestOpenPacket;
    }

    public void setChestOpenPacket(Object chestOpenPacket) {
        this.chestOpenPacket = chestOpenPacket;
    }

    public Set<Player> getShownToPlayers() {
        return shownToPlayers;
    }

    public void setShownToPlayers(Set<Player> shownToPlayers) {
        this.shownToPlayers = shownToPlayers;
    }

    /**
     * Fixed at construction; there is no setter.
     */
    public String getUniqueOpeningID() {
        return uniqueOpeningID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setRunnable(BukkitRunnable runnable) {
        this.runnable = runnable;
    }

    public void setHolo(PacketHologram holo) {
        this.holo = holo;
    }

    public void setHoloReal(ArmorStands holoReal) {
        this.holoReal = holoReal;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public AnimationHandler getAnimationHandler() {
        return animationHandler;
    }

    public void setAnimationHandler(AnimationHandler animationHandler) {
        this.animationHandler = animationHandler;
    }
}
