package me.PM2.AdvancedCrates;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import me.PM2.AdvancedCrates.animations.airStrike.AirStrikeAnimationV2;
import me.PM2.AdvancedCrates.animations.breakout.BreakoutAnimationV2;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationV2;
import me.PM2.AdvancedCrates.animations.cosmic.PreCosmicAnimationV2;
import me.PM2.AdvancedCrates.animations.display.DisplayAnimationV2;
import me.PM2.AdvancedCrates.animations.dragon.DragonAnimationV2;
import me.PM2.AdvancedCrates.animations.galaxy.GalaxyAnimationV2;
import me.PM2.AdvancedCrates.animations.heist.HeistAnimationV2;
import me.PM2.AdvancedCrates.animations.knight.KnightCrateV2;
import me.PM2.AdvancedCrates.animations.meteorShower.MeteorShowerAnimation;
import me.PM2.AdvancedCrates.animations.minion.MinionAnimation;
import me.PM2.AdvancedCrates.animations.noAnimation.NoAnimation;
import me.PM2.AdvancedCrates.animations.phoenix.PhoenixAnimationV2;
import me.PM2.AdvancedCrates.animations.portal.PortalAnimationV2;
import me.PM2.AdvancedCrates.animations.pyramid.PyramidAnimation;
import me.PM2.AdvancedCrates.animations.quick.QuickCrate;
import me.PM2.AdvancedCrates.animations.reveal.RevealAnimation;
import me.PM2.AdvancedCrates.animations.round.Round2Animation;
import me.PM2.AdvancedCrates.animations.round.RoundAnimation;
import me.PM2.AdvancedCrates.animations.split.SplitAnimation;
import me.PM2.AdvancedCrates.animations.storm.StormAnimationV2;
import me.PM2.AdvancedCrates.animations.tornado.TornadoAnimationV2;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.yinyang.YinYangAnimation;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Plugin main class. It holds the shared crate-opening state as static fields and routes each
 * crate opening to the animation named in the crate's config.
 */
public class MonthlyCrate extends JavaPlugin{

/**
 * Raised once per opening by openCrate, except for player NoAnimation openings and player shift
 * insta-openings.
 */
public static int GlobalCratesOpening;
private static MonthlyCrate instance;
    public static List<String> Errors = new ArrayList<String>();
    /**
     * Names of crates whose config failed a check; the matching message text goes into Errors.
     */
    public static List<String> ErrorsOnCrates = new ArrayList<String>();
    /**
     * Each player appears at most once, because openCrate checks contains before adding.
     */
    public static List<Player> PlayersOpeningCrate = new ArrayList<Player>();
    /**
     * Holds the helper of each async animation scheduled by openCrate, for the branches that add
     * theirs.
     */
    public static List<RepeatingTaskHelper> asyncTasks = new ArrayList<>();
    public static boolean debug = false;
    /**
     * openCrate reads "main_command" and "Round_How_High" from here.
     */
    public static HashMap<String, Object> defaultConfig = new HashMap<String, Object>();
	
	/**
	 * Places the crate at l for pl and starts its animation. Returns true for NoAnimation, shift
	 * insta-open, a Round size error, Cosmic and Contraband. Every other path returns false,
	 * including an animation name that matches no branch, which starts nothing.
	 */
	public static boolean openCrate(Location l, Player pl, String crate){
		// With no location, the crate goes one block along +x from the player, so pl must be set
		// whenever l is null.
		if(l == null){
			l = pl.getLocation().add(1,0,0);
		}
		Crate crateObject = MonthlyCrate.getCratesHandler().getCrate(crate);
		
		//pl might be null
		PlayerData pd = pl != null ? instance.playerDataManager.getPlayerData(pl.getUniqueId().toString()) : null;
		// pd is only non-null when pl is non-null, so the pd checks below also guard the uses of
		// pl.
		if(pd != null) {
			pd.setLatestOpenCrateLocation(l);
			pd.openCrate(crateObject);
		}
		
		
		SimpleConfig conf = crateObject.getConfig();
		if (pd != null) {
		for(String msg : crateObject.getMessagesToPlayer()){
            // msg+"" turns a null message into the text "null" instead of failing. "%player%"
            // cannot match inside "%player_name%", because the character after "player" there is
            // "_", so the order of the replacements does not matter.
            Common.tell(pl,(msg+"").replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
        }
		}
		
		
		// Empty set handed to the Round and Round2 animations.
		HashSet types = new HashSet<>();
		if(pd != null) {
			if(!crateObject.getAnimation().equalsIgnoreCase("noAnimation")) {
				// A shift insta-open plays no animation, so it neither marks the player as opening
				// nor counts in GlobalCratesOpening.
				if(!(pl.isSneaking() && crateObject.isShiftInstaOpen())) {
					if(!PlayersOpeningCrate.contains(pl))
						PlayersOpeningCrate.add(pl);
					
					GlobalCratesOpening++;
				}
			}
		}else {
			// Openings with no player data, including those with no player, are always counted.
			GlobalCratesOpening++;
		}
		
		if(crateObject.getAnimation().equalsIgnoreCase("NoAnimation")) {
			
			// Both paths do the same thing: run the place commands, give the rewards without an
			// animation, and return true.
			if(pl != null && pl.isSneaking() && crateObject.isShiftInstaOpen()) {
				try{
				    // The braces are escaped because replaceAll takes a regex and "{" is a
				    // quantifier there. A failing command ends the loop, so later commands in the
				    // list are skipped. The error is printed only in debug mode.
				    for(String s : crateObject.getCommandsOnCratePlace()){
				    	Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				    }
				}catch(Exception e){
				    if(debug)  System.out.println(e);
				}
				new NoAnimation(crateObject, pl);
				return true;
			}else {
				try{
				    for(String s : crateObject.getCommandsOnCratePlace()){
				    	Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				    }
				}catch(Exception e){
				    if(debug)  System.out.println(e);
				}
				new NoAnimation(crateObject, pl);
				return true;
			}
			
			
		}
		//Play the animation unless the player shift-opens a crate that allows instant opening
		if (pl == null || !pl.isSneaking() || !crateObject.isShiftInstaOpen()) {
		
		
	    if(crateObject.getAnimation().equalsIgnoreCase("Round"))
	    {	
	    	// Valid sizes are 0 to 10 inclusive. Outside that range the crate is recorded in both
	    	// error lists, the player is told to run the errors subcommand, and nothing else runs.
	    	int size = conf.getInt("Size");
	    	if(size < 0){
	    		ErrorsOnCrates.add(crate);
	            Common.tell(pl,"&d&l [AMC] &cThe crate is not configured properly, please do /"+defaultConfig.get("main_command")+" errors.");
	            Errors.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: "+crate+".Size");
	            return true;
	    	}else if(size > 10){
	    		ErrorsOnCrates.add(crate);
	            Common.tell(pl,"&d&l [AMC] &cThe crate is not configured properly, please do /"+defaultConfig.get("main_command")+" errors.");
	            Errors.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: "+crate+".Size");
	            return true;
	    	}
	    	 // Numbered debug checkpoint, broadcast only in debug mode.
	    	 if(debug) Utils.broadcast("7");
	    	 try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
            RepeatingTaskHelper task = new RepeatingTaskHelper();
            // -99 means "no height set". Otherwise the origin sits how_high-3 above l, so how_high
            // 5 gives +2 on y. The -0.2 and 0.7 shifts on x and z apply either way.
            double how_high = -99;		  
            how_high = ((Double) defaultConfig.get("Round_How_High"));
	       
	       // l.clone() is needed because Location.add changes the location in place, and l itself
	       // is also passed on unshifted as the last argument.
	       if(how_high != -99)
	    	   task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new RoundAnimation(task,l.clone().add(-0.2, how_high-3, 0.7),crateObject,crate,pl,types,l), 0, 1));
	       else
	    	   task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	    			   new RoundAnimation(task, l.clone().add(-0.2, 0, 0.7), crateObject, crate, pl, types,l), 0, 1));
	    }
	    
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Minion"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	// Runs off the main thread every 2 ticks from the first tick. The block type is read
	    	// now, before the animation changes the block. A missing player falls back to "East".
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new MinionAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	// Kept in asyncTasks. The Round task above is not added there.
	    	asyncTasks.add(task);
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Reveal"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new RevealAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Split"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new SplitAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    else if(crateObject.getAnimation().equalsIgnoreCase("Breakout"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	//Declare the task and start the sync task
            RepeatingTaskHelper task = new RepeatingTaskHelper();
            //The rewards are picked before the animation starts
            List<CrateRewards> rewards = new AnimationHandler(crateObject, NameTagAPI.getNMSHandler(), pl,null).getRandomRewards(crateObject.getSize());
            
            // Unlike the other repeating animations, this one is scheduled on the main thread,
            // every 2 ticks.
            task.setTaskID(Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(MonthlyCrate.getInstance(),
                    new BreakoutAnimationV2(new RepeatingTaskHelper(), pl, l, crateObject, NameTagAPI.getNMSHandler(), rewards), 0L, 2L));
                         
    	   	 //Give the rewards once the animation is over
    	   	 new BukkitRunnable() {
                @Override
                public void run() {
                	
                	rewards.forEach((r)->{
                		r.giveReward(pl, crateObject, 0.0);
                	});
                	//Send the final message 
                	
                	 Utils.sendFinalMessages(crateObject, rewards, pl);
                }
            }.runTaskLater(instance, 230L);
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("AirStrike"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	
	    	//Create a new animation
	    	AirStrikeAnimationV2 airStrike = new AirStrikeAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl, crateObject, NameTagAPI.getNMSHandler(), (pl != null ? getPlayerDirection(pl) : "East"));
	    }
	    
	    
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("MeteorShower"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new MeteorShowerAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("YinYang"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new YinYangAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Quick"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new QuickCrate(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Knight"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	// Unlike the other branches, the direction is read from pl without a null fallback.
	    	new KnightCrateV2(new RepeatingTaskHelper(), l.getBlock(), pl ,crateObject,NameTagAPI.getNMSHandler(), getPlayerDirection(pl));
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Round2"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new Round2Animation(task, l.clone().add(-0.2, crateObject.getRoundHowHigh(), 0.7), crateObject, crate, pl, types, l), 0L, 2L));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(conf.getString("Animation").equalsIgnoreCase("Pyramid")){
	    		//CUSTOM PYRAMID SIZE
                int radiusCount = 0;
				// A radius of 0 counts as missing. A message is added to Errors, but the crate is
				// not added to ErrorsOnCrates and opening continues.
				if(crateObject.getPyramidRadius() == 0){
				    Errors.add("Please add a ''Radius: X'' to - "+crate+".Radius");
                    radiusCount = 4;
                }
	    	   // Upper-case fallback here, where the other branches use "East".
	    	   String dir = "EAST";
	    	    if(pl != null) dir = getPlayerDirection(pl);
	    	    
	    	    if(debug) Utils.broadcast("8");
	    	    //COMMANDS ON CRATE PLACE
				 try{
		            // Reads the command list straight from the "CommandOnCratePlace" key instead
		            // of getCommandsOnCratePlace(). An unset key runs no commands.
		            if(conf.contains("CommandOnCratePlace")){
		                if(conf.isSet("CommandOnCratePlace")){
		                   List<String> cmds = conf.getStringList("CommandOnCratePlace");
		                    for(int i=0;i<cmds.size();i++){
		                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmds.get(i).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		                    }
		                }
		            }
		            }catch(Exception e){
					  if(debug)  System.out.println(e);
				    }
		            
		            
		            
		            int crateSize = crateObject.getSize();
		            // Sizes other than 1, 3 and 5 are replaced by 5.
		            if(!(crateSize == 3 || crateSize == 5 || crateSize == 1)){
					    crateSize = 5;
		            }
		            
		            RepeatingTaskHelper helper = new RepeatingTaskHelper();
		            helper.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask( MonthlyCrate.getInstance(),
						 
			 			    new  PyramidAnimation(helper, l.clone(), crate, pl, dir, crateObject), 0, 2));
	               
	     }
            else if(crateObject.getAnimation().equalsIgnoreCase("Display")) {
            	 try{
			            for(String s : crateObject.getCommandsOnCratePlace()){
			                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
			            }
			         }catch(Exception e){
			        	 if(debug)  System.out.println(e);
			         }
            	 
            	 // Only built here; no task is scheduled in this method.
            	 new DisplayAnimationV2(new RepeatingTaskHelper(), l, pl, crateObject);
            } else if(crateObject.getAnimation().equalsIgnoreCase("Cosmic")) {
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	RepeatingTaskHelper helper = new RepeatingTaskHelper();
                // Uses the crate's own handler instead of the NameTagAPI handler the other
                // branches use.
                PreCosmicAnimationV2 animation = new PreCosmicAnimationV2(helper, pl, l, crateObject, crateObject.getHandler());
                
            	// Returns early with true, unlike the branches that fall through to false.
            	return true;
            }
            
            
            else if(crateObject.getAnimation().equalsIgnoreCase("Contraband")) {
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	RepeatingTaskHelper helper = new RepeatingTaskHelper();
				long tick =  1;
                // Also returns true straight after the object is built.
                ContrabandAnimationV2 animation = new ContrabandAnimationV2(helper, crateObject.getHandler(), l.getBlock(), crateObject, pl);
                
            	return true;
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("PORTAL")) {
            	System.out.println("AYO BOY");
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	// Portal, Dragon, Storm, Tornado, Galaxy, Heist and Phoenix all run the place
            	// commands, then build their animation from the crate block with the NameTagAPI
            	// handler.
            	new PortalAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl, crateObject, NameTagAPI.getNMSHandler());
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("DRAGON")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new DragonAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            
            
            else if(crateObject.getAnimation().equalsIgnoreCase("STORM")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new StormAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("TORNADO")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new TornadoAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("GALAXY")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new GalaxyAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("HEIST")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new HeistAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("PHOENIX")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new PhoenixAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }

	    }else {
	    	// Reached only for a player who is sneaking while the crate allows shift insta-open.
	    	// The animation is skipped and the rewards are given through NoAnimation.
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	new NoAnimation(crateObject, pl);
			return true;
	    }
		return false;
        
	}

}
