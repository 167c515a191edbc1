/*
 * Runs a gun held by an owner: trigger moves the owner between animation states 3 and 4, and
 * update spawns projectiles on frame ticks in state 4, adds screen shake and particles, and
 * finishes timed reloads. Magazine rounds are taken from and returned to ItemInventory under
 * weaponId, so magazine plus inventory stays constant across reloads and ammo switches. Spread
 * follows usageCount through spreadTable thresholds. Upgrades are one-time flags that change stats
 * in place and are applied again on load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * 武器类
 */
public final class Weapon extends Unit{
	
	/**
	 * Indices into upgraded that upgrade dispatches on.
	 */
	private static byte UPGRADE_ACCURACY = 0;
	private static byte UPGRADE_RANGE = 1;
	private static byte UPGRADE_BULLETS = 2;
	public static byte UPGRADE_CAPACITY = 3;
	private static byte UPGRADE_POWER = 4;

	public short weaponId;
	public short[] bulletPool;
	public short[] activeBullets;
	private short magazine;
	private long reloadStartTime;
	private boolean reloading;
	private short usageCount;
	private byte spread;
	public short maxReach;
	public boolean[] upgraded;
	
	public final short getMagazine(){
		return magazine;
	}

	public final short getWeaponId(){
		return weaponId;
	}

	public final boolean isReloading(){
		return reloading;
	}
	
	public Weapon(int id){
		super(id);
		
		short row = ItemData.indexOfShort(ItemData.weaponIds, equipId);
		
		updateSpread();
		// maxReach is 120% of shotRange, so a range of 200 gives 240.
		maxReach = (short)(shotRange * 120 / 100);
		bulletPool = ItemData.weaponBulletIds[row];
		magazine = clipSize;
		
		// weaponId is still 0 here, so the full starting magazine is not returned to the
		// inventory, and reload does nothing while the magazine is full.
		activeBullets = new short[]{bulletPool[0]};
		setWeaponId(bulletPool[0]);
		
		upgraded = new boolean[ItemData.upgradeIds.length];
	}

	public final void trigger(){
		// In state 3 a shot is requested: unlimited mode fires without spending rounds; otherwise
		// one round is spent and an empty magazine starts a reload. Any state other than 4 first
		// moves to state 3.
		if(owner.animState == 3){
			if(!reloading){
				if(isAvailable()){
					owner.setAnim((byte)4);
				}else{
					if(magazine > 0){
						owner.setAnim((byte)4);
						magazine--;
					}
					if(magazine <= 0){
						reload();
					}
				}
			}
		}else if(owner.animState != 4){
			owner.setAnim((byte)3);
		}
	}

	public final void update(){
		// Projectiles spawn once per frame tick while the owner is in state 4.
		if(owner != null && owner.animState == 4 && owner.isFrameTick()){
			short[] frameBox;
			if((frameBox = owner.getFrameBounds(3)) != null){
				short x;
				short y;
				// The muzzle point lies on frame box 3 by facing: 0 bottom centre, 1 top centre, 2
				// left middle, 3 right middle, 4 to 7 corners, and anything else (0, 0). Box {10,
				// 20, 8, 6} with facing 0 gives (14, 26).
				if(owner.facing == 0){
					x = (short)(frameBox[0] + frameBox[2] / 2);
					y = (short)(frameBox[1] + frameBox[3]);
				}else if(owner.facing == 1){
					x = (short)(frameBox[0] + frameBox[2] / 2);
					y = frameBox[1];
				}else if(owner.facing == 2){
					x = frameBox[0];
					y = (short)(frameBox[1] + frameBox[3] / 2);
				}else if(owner.facing == 3){
					x = (short)(frameBox[0] + frameBox[2]);
					y = (short)(frameBox[1] + frameBox[3] / 2);
				}else if(owner.facing == 4){
					x = frameBox[0];
					y = (short)(frameBox[1] + frameBox[3]);
				}else if(owner.facing == 5){
					x = (short)(frameBox[0] + frameBox[2]);
					y = frameBox[1];
				}else if(owner.facing == 6){
					x = frameBox[0];
					y = frameBox[1];
				}else if(owner.facing == 7){
					x = (short)(frameBox[0] + frameBox[2]);
					y = (short)(frameBox[1] + frameBox[3]);
				}else{
					y = 0;
					x = 0;
				}
				
				short ammoRow = ItemData.indexOfShort(ItemData.bulletIds, weaponId);
				Ammo shotSound = GameCanvas.getSoundPlayer(ItemData.bulletSoundIds[ammoRow]);
				
				int baseDirection = GfxUtil.angleOfDirection(owner.facing);
				// Type 3 fires seven projectiles in steps of 5, from -15 to +15 around the facing
				// angle, with no spread or targeting.
				if(weaponType == 3){
					for(int i = 0; i < 7; i++){
						Projectile.spawn(owner, weaponId, baseAttack, knockback, shotRange, x, y, baseDirection + (i - 3) * 5, shotSound);
					}
				}else{
					int angle;
					// Type 5 fires straight along its facing; other types aim at the owner's
					// target centre when there is one, then add a random offset within plus or
					// minus spread.
					if(weaponType == 5){
						angle = baseDirection;
					}else{
						angle = baseDirection;
						short[] target;
						if((target = owner.getTargetCenter()) != null){
							angle = MathUtil.angleBetween(x, y, target[0], target[1]);
						}
						angle += GfxUtil.randomInRange(-spread, spread);
					}
					Projectile.spawn(owner, weaponId, baseAttack, knockback, shotRange, x, y, angle, shotSound);
				}
				byte direction = owner.facing;
				// Swaps each even/odd pair: 0 becomes 1, 1 becomes 0, 2 becomes 3.
				byte effectDirection = (byte) (direction % 2 == 0 ? direction+1 : direction-1);
				// The shake pattern depends on the player's weapon type, not on this weapon's
				// weaponType.
				if(Player.getWeaponType(SaveManager.player) == 2){
					GameScene.setShake(GameScene.MODE_SEQUENCE, effectDirection, new byte[]{1});
				}else if(Player.getWeaponType(SaveManager.player) == 6 || Player.getWeaponType(SaveManager.player) == 4){
					GameScene.setShake(GameScene.MODE_SEQUENCE, effectDirection, new byte[]{2, 1});	
				}else if(Player.getWeaponType(SaveManager.player) == 3){
					GameScene.setShake(GameScene.MODE_SEQUENCE, effectDirection, new byte[]{3, 2, 1});			
				}else if(Player.getWeaponType(SaveManager.player) == 5){
					GameScene.setShake(GameScene.MODE_SEQUENCE, effectDirection, new byte[]{2, 1});			
				}
				// usageCount changes spread only when setFiring next calls updateSpread.
				usageCount++;
			}

			short[] bloodBox;
			if((bloodBox = owner.getFrameBounds(4)) != null){
				Particle.spawn(owner.facing,
						bloodBox[0]+(bloodBox[2]/2), bloodBox[1]+(bloodBox[3]/2), owner.posY); 
			}
		}

		// After reloadTime ms, the magazine takes min(inventory, clipSize) and those rounds leave
		// the inventory: clip 30 with 12 in stock gives a magazine of 12 and an empty stock.
		if(reloading && System.currentTimeMillis() - reloadStartTime >= reloadTime){
			short count = ItemInventory.countItem(weaponId);
			magazine = count >= clipSize ? clipSize : count;
			ItemInventory.removeItem(weaponId, magazine);
			reloading = false;
		}
	}

	/**
	 * The current magazine goes back to the inventory before the switch, then a reload for the new
	 * id starts if rounds exist.
	 */
	public final void setWeaponId(int value){
		if(weaponId != 0){
			ItemInventory.addItem(weaponId, magazine);
			magazine = 0;
		}
		weaponId = (short)value;
		reload();
	}

	public final void reload(){
		// Reloads only when the magazine is not full and stock exists; the rounds left in the
		// magazine are returned first so the timed refill counts them.
		if(magazine < clipSize && ItemInventory.countItem(weaponId) > 0){
			ItemInventory.addItem(weaponId, magazine);
			magazine = 0;
			if(ItemInventory.countItem(weaponId) > 0){
				reloading = true;
				reloadStartTime = System.currentTimeMillis();
			}else{
				System.out.println("没有这把枪的子弹可用！");
			}
		}
	}

	public final void setFiring(boolean firing){
		if(!firing){
			usageCount = 0;
		}
		updateSpread();
	}

	private void updateSpread(){
		if(spreadTable == null){
			return;
		}
		// Reads the table as threshold/value pairs followed by one fallback: {5, 2, 10, 4, 8}
		// gives 2 for usageCount 3, 4 for 7 and 8 for 12. Even-length and single-entry tables use
		// the last entry.
		if(spreadTable.length > 1 && spreadTable.length % 2 == 1){
			boolean found = false;
			int i = 0;
			while(i <= spreadTable.length - 3){
				if(usageCount <= spreadTable[i]){
					spread = spreadTable[i + 1];
					found = true;
					break;
				}
				i += 2;
			}
			if(!found){
				spread = spreadTable[spreadTable.length - 1];
			}
		}else{
			spread = spreadTable[spreadTable.length - 1];
		}
	}

	/**
	 * True in infinite mode or with the cheat option on; trigger then fires without spending
	 * rounds.
	 */
	public static boolean isAvailable(){
		if(SaveManager.isInfiniteMode() || CheatMenu.noLimitEnabled){
			return true;
		}
		return false;
	}

	/**
	 * Each index applies once, and a repeat changes nothing. Range and capacity grow by half in
	 * integer terms, so 30 becomes 45; power grows by a fifth, so 50 becomes 60; bullets unlocks
	 * the whole pool.
	 */
	public final void upgrade(int index){
		if(isUpgraded(index)){
			System.out.println("已经改造的项目。");
			return;
		}
		upgraded[index] = true;
		String summary = null;
		if(index == UPGRADE_ACCURACY){
			summary = "改造前精准度："+spreadTable[spreadTable.length-1]+"  改造后精准度："
					  +(spreadTable[spreadTable.length-1]/2);
			// Halves every odd-index spread value plus the final fallback, and keeps the
			// even-index thresholds.
			for(byte i = 0; spreadTable != null && i < spreadTable.length; i++){
				if(i % 2 == 1 || i == spreadTable.length - 1){
					spreadTable[i] = (byte)(spreadTable[i] / 2);
				}
			}
			spread = (byte)(spread / 2);
		}else if(index == UPGRADE_RANGE){
			summary = "改造前射程："+shotRange+"  改造后射程："+(shotRange+(shotRange/2));
			shotRange += shotRange / 2;
		}else if(index == UPGRADE_BULLETS){
			summary = "改造前可用子弹集合长度："+activeBullets.length
					  +"  改造后可用子弹集合长度："+bulletPool.length;
			activeBullets = bulletPool;
		}else if(index == UPGRADE_CAPACITY){
			summary = "改造前弹夹容量："+clipSize+"  改造后弹夹容量："+(clipSize+(clipSize/2));
			clipSize += clipSize / 2;
		}else if(index == UPGRADE_POWER){
			summary = "改造前攻击力："+baseAttack+"  改造后攻击力："+(baseAttack+(baseAttack/5));
			baseAttack += baseAttack / 5;
			refreshPower();
		}
		// The summary is printed only when an actor with this serialNo exists.
		if(Actor.findById(serialNo) != null){
			System.out.println(summary);
		}
	}

	public final boolean isUpgraded(int index){
		// An index out of range prints the index and reports the upgrade as not done.
		if(index < upgraded.length){
			return upgraded[index];
		}
		System.out.println(""+index);
		return false;
	}

	/**
	 * Writes weaponId, then magazine, then one flag per upgrade; load reads in the same order.
	 */
	public final void save(DataOutputStream stream) throws IOException{
		SaveManager.writeShortField(stream, weaponId, "");
		SaveManager.writeShortField(stream, magazine, "");
		for(byte i = 0; i < upgraded.length; i++){
			SaveManager.writeBooleanField(stream, upgraded[i], "");
		}
	}

	public final void load(DataInputStream stream) throws IOException{
		weaponId = SaveManager.readShortField(stream, "");
		magazine = SaveManager.readShortField(stream, "");
		// Stores flags rather than upgraded stats, so each saved flag makes upgrade run again, and
		// the flag count must match the saved one.
		for(byte i = 0; i < upgraded.length; i++){
			if(SaveManager.readBooleanField(stream, "")){
				upgrade(i);
			}
		}
	}
}
