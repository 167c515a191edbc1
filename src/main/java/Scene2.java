/*
 * Three callbacks, implemented by CharacterManager, around a loading phase: attach the loader,
 * render the world to a Graphics, and detach the loader.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Scene2
        {
                public abstract void attachLoader();
                public abstract void renderWorld(Graphics g);
                public abstract void detachLoader();
        }
