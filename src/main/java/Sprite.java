/*
 * Draws a world object either as a static image anchored at bottom centre (type 0) or as an
 * animation (type 1), and exposes its bounds and hit boxes. Hit boxes are flat arrays of x, y,
 * width, height quadruples relative to the draw point, and getTransformedHitBoxes offsets them to
 * a given position. When the mirror option is on, an animated sprite repaints each visible actor
 * that overlaps one of its boxes, reflected about the draw y and clipped to that box. isValid is a
 * standalone static check controlled by configuration.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	
	public Sprite(){
	}
	
	// Copy protection check; fails on a suspicious memory size or when a listed class is present
	public static boolean isValid(){
		if(!GameConfig.needCopyRight){
			return true;
		}
		String copyright = Main.self.getAppProperty("copyRight");
		if(copyright != null && (copyright == null || copyright.equals("0"))){
			return true;
		}
		boolean valid = true;
		long total = Runtime.getRuntime().totalMemory();
		// Fails when the total heap reports exactly this constant.
		if(total == 8000000L){
			valid = false;
		}
		if(!hasNoBlockedClass()){
			valid = false;
		}
		return valid;
	}

	// true when none of the listed class names can be loaded
	private static boolean hasNoBlockedClass(){
		int i = 0;
		boolean found = false;
		// A null name list counts as nothing found, so the check passes.
		while(GameConfig.crackNames != null && i < GameConfig.crackNames.length){
			try{
				// The first name that loads ends the scan; each ClassNotFoundException moves on to
				// the next name.
				Class.forName(GameConfig.crackNames[i]);
				found = true;
				break;
			}catch(ClassNotFoundException e){
				i++;
			}
		}
		if(!found){
			return true;
		}
		return false;
	}
	
	public short[] getBounds(){
		return bounds;
	}

	private Image image;
	private short[] hitBoxes;
	public byte type;
	public Animation actor;
	public short[] bounds;

	/**
	 * Bounds put the origin at the image's bottom centre to match the BOTTOM|HCENTER anchor in
	 * draw: a 40x30 image gives {-20, -30, 40, 30}.
	 */
	public Sprite(Image image, short[] hitBoxes){
		
		type = 0;
		
		this.image = image;
		this.hitBoxes = hitBoxes;
		if(this.image != null){
			bounds = new short[]{
				(short)(-this.image.getWidth() / 2),
				(short)(-this.image.getHeight()),
				(short)this.image.getWidth(),
				(short)this.image.getHeight()
			};
		}
	}

	/**
	 * The second array becomes hitBoxes; bounds come from the animation's map and stay null when
	 * the actor is null.
	 */
	public Sprite(Animation actor, short[] bulletPool){
		
		type = 1;
		
		this.actor = actor;
		if(this.actor != null){
			bounds = this.actor.map.getBounds();
		}
		hitBoxes = bulletPool;
	}

	public void draw(Graphics g, int x, int y){
		switch(type){
		case 0:
			if(image != null){
				g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 1:
			if(actor != null){
				
				// The position is written into the actor before painting so that it follows the
				// given draw point.
				actor.posX = (short)x;
				actor.posY = (short)y;
				
				actor.paint(g);
				if(CharacterManager.game.actors != null){
					if(GameConfig.useGlassMirror){
						short[] boxes = getTransformedHitBoxes(x, y, Scene.MIRROR_GLASS);
						if(boxes != null){
							Actor2[] sorted;
							// With more than one actor, a copy is depth-sorted so the shared
							// actors array keeps its order; a single actor is used as it is.
							if(CharacterManager.game.actors.length > 1){
								sorted = new Actor2[CharacterManager.game.actors.length];
								for(int i = 0; i < CharacterManager.game.actors.length; i++){
									sorted[i] = CharacterManager.game.actors[i];
								}
								Scene.sortByDepth(sorted, 1);
							}else{
								sorted = CharacterManager.game.actors;
							}
							for(int i = 0; i < sorted.length; i++){
								Actor2 other;
								if((other = sorted[i]).visible){
									short otherX = other.posX;
									// Reflects the actor about the sprite's draw y: with y 100 and
									// the actor at 80, the reflection is placed at 120.
									int otherY = y * 2 - other.posY;
									int action = Scene.mirroredStage(other.sprite.getStage());
									short[] body = other.sprite.getFrameRects();
									int j = 0;
									// The bound of length - 3 keeps a full quadruple available at
									// each j.
									while(j < boxes.length - 3){
										int x1 = boxes[j];
										int y1 = boxes[j + 1];
										int width = boxes[j + 2];
										int height = boxes[j + 3];
										int bodyX = otherX + body[0];
										int bodyY = otherY + body[1];
										int bodyWidth = body[2];
										int bodyHeight = body[3];
										if(MathUtil.intersects(x1, y1, width, height, bodyX, bodyY, bodyWidth, bodyHeight)){
											// The clip is saved and restored around each reflected
											// paint so later drawing is not confined to the mirror
											// box.
											int clipX = g.getClipX();
											int clipY = g.getClipY();
											int clipWidth = g.getClipWidth();
											int clipHeight = g.getClipHeight();
											g.setClip(boxes[j], boxes[j + 1], boxes[j + 2], boxes[j + 3]);
											if(GameConfig.useAlphaMirror){
												// The flash buffer is created on first use, and
												// flash mode 2 applies to this paint only before it
												// is reset to 0.
												if(other.sprite.map.flashBuffer == null){
													other.sprite.map.initFlash(80, 2);
												}
												other.sprite.map.flashMode = 2;
											}
											int frame = other.sprite.getFrame();
											// The current frame belongs to the unmirrored stage,
											// so it is clamped to the last frame of the mirrored
											// stage.
											if(frame > other.sprite.getFrameCountOf(action) - 1){
												frame = other.sprite.getFrameCountOf(action) - 1;
											}
											other.sprite.map.paint(g, action, frame, otherX, otherY, false);
											other.sprite.map.flashMode = 0;
											g.setClip(clipX, clipY, clipWidth, clipHeight);
										}
										j += 4;
									}
								}
							}
						}
					}
				}
			}
			break;
		}
	}

	public void drawHitBoxes(Graphics g, int x, int y){
		g.setColor(0xff0000);
		int i;
		switch(type){
		case 0:
			i = 0;
			// Each step reads four values and outlines one box in red, offset by the draw point.
			while(hitBoxes != null && i < hitBoxes.length){
				g.drawRect(x + hitBoxes[i], y + hitBoxes[i + 1], hitBoxes[i + 2], hitBoxes[i + 3]);
				i += 4;
			}
			break;
		case 1:
			// A type 1 sprite without its own boxes falls back to the actor's overlay.
			if(hitBoxes != null){
				i = 0;
				while(hitBoxes != null && i < hitBoxes.length){
					g.drawRect(x + hitBoxes[i], y + hitBoxes[i + 1], hitBoxes[i + 2], hitBoxes[i + 3]);
					i += 4;
				}
			}else if(actor != null){
				actor.posX = (short)x;
				actor.posY = (short)y;
				actor.paintOverlay(g);
			}
			break;
		}
	}

	/**
	 * Own boxes are copied and shifted by (x, y), so box {-5, -10, 10, 10} at (50, 80) becomes
	 * {45, 70, 10, 10}. Type 1 uses its own boxes only for direction 0 or 1, and otherwise asks
	 * the actor's map for rects in that direction. Other types get null.
	 */
	public short[] getTransformedHitBoxes(int x, int y, int direction){
		short[] b = null;
		switch(type){
		case 0:
			if(image != null && hitBoxes != null){
				b = new short[hitBoxes.length];
				System.arraycopy(hitBoxes, 0, b, 0, hitBoxes.length);
				for(int i = 0; i < b.length; i += 4){
					b[i] += x;
					b[i + 1] += y;
				}
			}
			break;
		case 1:
			break;
		default:
			return b;
		}
		if(hitBoxes != null && (direction == 1 || direction == 0)){
			b = new short[hitBoxes.length];
			System.arraycopy(hitBoxes, 0, b, 0, hitBoxes.length);
			for(int i = 0; i < b.length; i += 4){
				b[i] += x;
				b[i + 1] += y;
			}
		}else if(actor != null){
			HitBoxSet boxSet = actor.map;
			b = boxSet.getRects(0, 0, x, y, direction, false);
		}
		return b;
	}

	/**
	 * Advances one frame, and only for animated sprites.
	 */
	public void refreshActor(){
		if(type == 1 && actor != null){
			actor.nextFrame(true);
		}
	}
}
