/*
 * Full-screen exit prompt that paints a black screen with a white title and two choices at the
 * bottom corners; key -6 ends the MIDlet and key -7 returns to screen 3.
 */
package unnamed;

import J2ME.Screen;

import javax.microedition.lcdui.Graphics;

public final class ExitConfirmScreen implements Screen {
    private int height;
    private int width = 240;

    public ExitConfirmScreen() {
        this.height = 320;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(16777215);
        // Anchors 17, 36 and 40 are HCENTER|TOP, LEFT|BOTTOM and RIGHT|BOTTOM, which pin the title
        // to the centre and each choice to its corner.
        g.drawString("确认退出", this.width / 2, (this.height / 4) + 20, 17);
        g.drawString("是", 2, this.height - 2, 36);
        g.drawString("否", this.width - 2, this.height - 2, 40);
    }

    public void keyPressed(int key) {
        switch (key) {
            case -7:
                Game.instance.switchTo(3);
                return;
            case -6:
                Game.instance.display.setCurrent(null);
                Game.instance.midlet.notifyDestroyed();
                return;
            default:
                return;
        }
    }
}
