/*
 * Stand-in for the handset maker's game canvas, which cannot be had. It is a plain MIDP 2.0
 * GameCanvas that hands the platform's paint, repaint and key calls to the hooks that the game
 * overrides: paint -> pai_m, repai_m -> repaint, keyPressed/keyRepeated/keyReleased ->
 * keyPressee/keyRepeatee/keyReleasee.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Graphics;

public abstract class JavaMagicGameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    public abstract void pai_m(Graphics g);

    public void repai_m() {
        repaint();
    }

    public void paint(Graphics g) {
        pai_m(g);
    }

    protected void keyPressee(int keyCode) {}

    protected void keyRepeatee(int keyCode) {}

    protected void keyReleasee(int keyCode) {}

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        keyRepeatee(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleasee(keyCode);
    }
}
