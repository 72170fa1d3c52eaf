/*
 * Loads one image from a resource path within the MIDlet's jar. An IOException is printed and
 * leaves image null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A picture from the MIDlet's jar, loaded by the purchase menus before the wait screen (90).
 */
public final class SpriteSheet {
    private Image image;

    public SpriteSheet(WaterMid midlet, String path) {
        try {
            this.image = Image.createImage(path);
        } catch (IOException err) {
            err.printStackTrace();
        }
    }
}
