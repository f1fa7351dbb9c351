package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A grey outline with a soft shadow to its right and below it.
 */
public class SimpleShadowBorder implements Border {

    private static final int SHADOW = 2;
    private static final Color OUTLINE = new Color(0x80, 0x80, 0x80);
    private static final Color[] SHADES = {new Color(0, 0, 0, 0x60), new Color(0, 0, 0, 0x28)};

    private boolean inside;

    /**
     * @param inside true to draw outline and shadow within the given rectangle (as Swing expects of a
     * component's border); false to draw the outline on the rectangle's edge, i.e. around the pixels
     * x+1 .. x+width-1, with the shadow outside it (width+SHADOW+1 pixels in all), as for framing a captured image
     */
    public SimpleShadowBorder(boolean inside) {
        this.inside = inside;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (inside) {
            width -= 1 + SHADOW;
            height -= 1 + SHADOW;
        }
        Color old = g.getColor();
        for (int i = 1; i <= SHADOW; i++) {
            g.setColor(SHADES[i - 1]);
            g.drawLine(x + width + i, y + i + 1, x + width + i, y + height + i);
            g.drawLine(x + i + 1, y + height + i, x + width + i - 1, y + height + i);
        }
        g.setColor(OUTLINE);
        g.drawRect(x, y, width, height);
        g.setColor(old);
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
