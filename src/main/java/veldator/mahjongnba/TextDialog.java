/*
 * A modal text dialog for a 128x128 screen: `show` builds one, publishes it in
 * `GameCanvas.dialog`, and blocks in `runLoop` until a key or the splash timer clears `running`,
 * then returns `state`. Each loop pass turns accumulated time into fixed 80 ms `tick` calls,
 * repaints the canvas if any tick ran, and drains `GameCanvas.keys` through `handleKeys`. The
 * constructor computes the layout once, and `paint` draws from those fields plus `scrollOffset`.
 * `scrollable`, `borderTop` and `borderBottom` are static, so each new dialog overwrites them.
 */
package veldator.mahjongnba;

import javax.microedition.lcdui.Graphics;
import z.veldator.j2me.graphics.PiFont;

public final class TextDialog {
    /**
     * Input behaviour: 1 is yes/no, 3 edits `GameCanvas.keys.inputText`, 4 only records pending
     * actions 3/4, and 0 closes as `flags` allow.
     */
    public int mode = 0;
    /**
     * Layout: 0 is the logo/license splash that closes itself on a timer; 1 and 2 leave a 20 px
     * title strip; 2 also centres the text and places the input box below it.
     */
    public int kind = 0;
    public GameCanvas canvas;
    /**
     * Bit 1 lets confirm close modes 0, 3 and 4, and bit 4 lets back close mode 0; the value also
     * goes to `paintButtons`, and mode 3 rewrites it every tick.
     */
    public int flags;
    /**
     * Result returned by `show`: mode 1 sets 1 on confirm and 2 on back; every other path leaves
     * 0.
     */
    public int state = 0;
    int timer = 0;
    public char[] text = new char[0];
    public short[][] lines;
    public char[] title = new char[0];
    public PiFont renderer;
    public int boxWidth = 0;
    public int topMargin = 0;
    public int innerWidth = 0;
    public int innerHeight = 0;
    public static int borderTop = 0;
    public static int borderBottom = 0;
    public int borderWidth = 0;
    public int borderThickness = 0;
    public int textX = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int buttonY = 0;
    private boolean running;
    /**
     * -1 means none; 1 and 2 make each tick keep scrolling up or down while held; 3 and 4 are
     * recorded in mode 4 but not acted on here.
     */
    public int pendingAction = -1;
    public static boolean scrollable = false;
    /**
     * Pixel offset into the wrapped text, kept between 0 and the bottom limit computed in
     * `scrollDown`.
     */
    public int scrollOffset = 0;
    public int visibleLines = 0;

    private TextDialog(int mode, int kind, char[] text, char[] title, PiFont renderer, GameCanvas canvas, int flags) {
        this.mode = mode;
        this.kind = kind;
        this.text = text;
        this.title = title;
        // The byte cast keeps only the low 8 bits of the caller's flags.
        this.flags = (byte) flags;
        this.renderer = renderer;
        this.canvas = canvas;
        scrollable = false;
        switch (kind) {
            case 0:
                this.boxWidth = GameCanvas.logoImage.getWidth() + 10;
                this.topMargin = 5;
                this.innerWidth = (128 - this.boxWidth);
                break;
            case 1:
            case 2:
                this.boxWidth = 0;
                this.topMargin = 20;
                this.innerWidth = (128 - this.boxWidth * 2);
        }
        // For kind 1: innerHeight = 128-20-20 = 88, borderTop 22, borderBottom 106, textY 22+5+2 =
        // 29, textWidth 124, textHeight 88-4-10-4 = 70. A kind outside 0..2 leaves boxWidth,
        // topMargin and innerWidth at 0.
        this.innerHeight = (128 - this.topMargin - 20);
        this.borderTop = (this.topMargin + 2);
        this.borderBottom = (this.topMargin + this.innerHeight - 2);
        this.borderThickness = 5;
        this.borderWidth = (this.borderThickness * 2);
        this.textX = (this.boxWidth + 2);
        this.textY = (this.borderTop + this.borderThickness + 2);
        this.textWidth = (this.innerWidth - 4);
        this.textHeight = (this.innerHeight - 4 - this.borderThickness * 2 - 4);
        if ((text != null) && (renderer != null)) {
            this.lines = renderer.wrapLines(text, this.textWidth);
            // The last line has no trailing spacing; for example, 5 lines with lineHeight 10 and
            // spacing 2 give 5*12-2 = 58.
            int linesHeight = this.lines.length * (renderer.lineHeight + renderer.lineSpacing) - renderer.lineSpacing;
            this.pendingAction = -1;
            if (linesHeight > this.textHeight) {
                scrollable = true;
            }
            // Whole lines only: textHeight 70 with a 12 px pitch gives 5.
            this.visibleLines = (this.textHeight / (renderer.lineHeight + renderer.lineSpacing));
            switch (kind) {
                case 2:
                    // Subtraction binds tighter than >>, so this shifts by half the space left
                    // after the text, an 8 px gap and the 16 px box. With textHeight 70 and
                    // linesHeight 22, that is (70-22-24)>>1 = 12.
                    this.textY += (this.textHeight - linesHeight - 16 - 8 >> 1);
                    this.buttonY = (this.textY + linesHeight + 8);
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        if (this.kind == 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 128);
            // Splits the width left over by both images into three equal gaps: left, between and
            // right.
            int gap = (128 - (GameCanvas.logoImage.getWidth() + GameCanvas.licenseImage.getWidth())) / 3;
            graphics.drawImage(GameCanvas.logoImage, gap, 64, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(GameCanvas.licenseImage, gap + GameCanvas.logoImage.getWidth() + gap, 64, Graphics.VCENTER | Graphics.LEFT);
        } else {
            GameCanvas.paintBackground(graphics);
        }
        if (this.renderer != null) {
            this.renderer.setStyle(1);
        }
        // The title is hidden during the game's won and lost phases.
        if (this.title != null && !this.title.equals(""))
            if ((GameCanvas.gameState != GameCanvas.STATE_GAME) || (GameCanvas.phase != GameCanvas.PHASE_WON))
                if ((GameCanvas.gameState != GameCanvas.STATE_GAME) || (GameCanvas.phase != GameCanvas.PHASE_LOST))
                    if (this.renderer == null)
                        graphics.drawString(new String(this.title), 0, 0, Graphics.TOP | Graphics.LEFT);
                    else {
                        this.renderer.drawText(graphics, this.title, 0, 0, 128, 20, Graphics.HCENTER | Graphics.VCENTER);
                    }
        if (this.renderer != null) {
            this.renderer.setStyle(0);
        }
        // Text is clipped to its area so scrolled or overlong lines stay inside the frame.
        graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
        switch (this.mode) {
            case 0:
                // Mode 0 falls through to the text drawing after optionally filling a two-line
                // panel behind the won/lost message.
                if (GameCanvas.gameState == GameCanvas.STATE_GAME && (GameCanvas.phase == GameCanvas.PHASE_WON || GameCanvas.phase == GameCanvas.PHASE_LOST))
                    GameCanvas.fillPanel(graphics, 0, 64 - GameCanvas.font.lineHeight, 128, 2 * GameCanvas.font.lineHeight);
            case 1:
            case 2:
                if (scrollable) {
                    this.renderer.drawLines(graphics, this.text, this.lines, this.textX, this.textY - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineSpacing), this.textWidth, Graphics.HCENTER, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineSpacing), this.visibleLines + 1);
                } else if (this.text != null) {
                    if (this.renderer != null) {
                        // The clip is widened 1 px upward so glyph tops on the first line aren't
                        // cut.
                        graphics.setClip(this.textX, this.textY - 1, this.textWidth, this.textHeight);
                        this.renderer.drawText(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawString(new String(this.text), 64, 64, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(new String(this.title), 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 3:
                this.renderer.drawText(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setClip(0, 0, 128, 128);
        switch (this.mode) {
            case 3:
                // The input box at `buttonY` covers 120x16 pixels, and the typed text is centred
                // in it.
                graphics.drawRect(4, this.buttonY, 119, 15);
                this.renderer.drawString(graphics, GameCanvas.keys.inputText.toString(), 4, this.buttonY, 120, 16, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (scrollable) {
            // scroll arrows above and below the text area
            graphics.setColor(-1703936);
            // Each arrow is a triangle of `borderThickness` rows whose widths shrink by 2 (10, 8,
            // 6, 4, 2), each row centred on x. The top arrow narrows upward and the bottom arrow
            // narrows downward.
            for (int i = 0; i < this.borderThickness; i++) {
                int width = this.borderWidth - 2 * i;
                int x = 128 - width >> 1;
                graphics.drawLine(x, this.borderTop + this.borderThickness - i - 1, x + width - 1, this.borderTop + this.borderThickness - i - 1);
                graphics.drawLine(x, this.borderBottom - this.borderThickness + i, x + width - 1, this.borderBottom - this.borderThickness + i);
            }
        }
        // Soft buttons are drawn in every mode except 2, and never on the splash.
        if ((this.mode != 2) && (this.kind != 0))
            GameCanvas.paintButtons(graphics, this.flags);
    }

    /**
     * Blocks the caller until the dialog closes, then clears the shared reference and requests a
     * collection before returning `state`.
     */
    public static int show(int mode, int kind, char[] text, char[] title, PiFont renderer, GameCanvas canvas, int flags) {
        GameCanvas.dialog = new TextDialog(mode, kind, text, title, renderer, canvas, flags);
        GameCanvas.dialog.runLoop();
        int result = GameCanvas.dialog.state;
        GameCanvas.dialog = null;
        System.gc();
        return result;
    }

    /**
     * Runs once per 80 ms step. A held up or down key keeps scrolling 5 px per tick after the
     * first move in `handleKeys`.
     */
    private void tick() {
        if (scrollable) {
            if (this.pendingAction == 1)
                scrollUp();
            else if (this.pendingAction == 2)
                scrollDown();
        }
        if (this.kind == 0) {
            // Counts 80 ms per tick; timer first exceeds 5000 after 63 ticks (5040 ms), closing
            // the splash.
            this.timer += 80;
            if (this.timer > 5000) {
                this.running = false;
            }
        }
        switch (this.mode) {
            case 3:
                // Flags become 4 when the text is empty, 8 for 1-2 chars and 9 at 3 or more. Only
                // 9 has bit 1, so confirm closes input only once 3 characters are typed.
                if (GameCanvas.keys.inputText.length() == 0)
                    this.flags = 4;
                else if (GameCanvas.keys.inputText.length() < 3)
                    this.flags = 8;
                else if (GameCanvas.keys.inputText.length() >= 3)
                    this.flags = 9;
        }
    }

    /**
     * Drains every queued key event, then marks the event type consumed with -100. `pendingAction`
     * is cleared at the start of each event, so only the latest key's action persists.
     */
    private void handleKeys() {
        if (GameCanvas.keys == null) {
            return;
        }
        while (GameCanvas.keys.hasEvents) {
            this.pendingAction = -1;
            char c = GameCanvas.keys.nextKey();
            switch (GameCanvas.keys.eventType) {
                case 0:
                    switch (c) {
                        case '\0':
                        case '\002':
                        // Confirm keys: closes modes 0, 3 and 4 only if flag bit 1 is set; in mode
                        // 1 it answers yes.
                        case '5':
                            switch (this.mode) {
                                case 0:
                                case 3:
                                case 4:
                                    if ((this.flags & 1) == 1)
                                        this.running = false;
                                    break;
                                case 1:
                                    this.state = 1;
                                    this.running = false;
                                    break;
                            }
                            break;
                        // Back key: mode 1 answers no, mode 0 closes if flag bit 4 is set, and
                        // mode 3 deletes a character.
                        case '\001':
                            switch (this.mode) {
                                case 1:
                                    this.state = 2;
                                    this.running = false;
                                    break;
                                case 0:
                                    if ((this.flags & 4) == 4)
                                        this.running = false;
                                    break;
                                case 3:
                                    deleteLastChar();
                            }
                            break;
                        case '\005':
                        // Up moves immediately and records 1 so following ticks keep scrolling; in
                        // mode 4 it only records 3.
                        case '2':
                            if (scrollable) {
                                switch (this.mode) {
                                    case 4:
                                        this.pendingAction = 3;
                                        break;
                                    default:
                                        this.pendingAction = 1;
                                        scrollUp();
                                }
                            }
                            break;
                        case '\006':
                        // Down works like up but isn't gated on `scrollable`; mode 4 records 4.
                        case '8':
                            switch (this.mode) {
                                case 4:
                                    this.pendingAction = 4;
                                    break;
                                default:
                                    this.pendingAction = 2;
                                    scrollDown();
                            }
                            break;
                        case '\t':
                            // This deletes in any mode.
                            deleteLastChar();
                            break;
                    }
                    break;
                case 1:
                    this.pendingAction = -1;
            }
        }

        GameCanvas.keys.eventType = -100;
    }

    /**
     * Removes the last typed character; backing out when the input is already empty closes the
     * dialog instead.
     */
    private void deleteLastChar() {
        if (GameCanvas.keys.inputText != null)
            if (GameCanvas.keys.inputText.length() > 0)
                GameCanvas.keys.inputText.deleteCharAt(GameCanvas.keys.inputText.length() - 1);
            else
                this.running = false;
    }

    private void scrollDown() {
        if (this.lines != null) {
            this.scrollOffset += 5;
            // The bottom limit is (lines - visibleLines) * pitch; for example, 8 lines, 5 visible
            // and pitch 12 give 36.
            if (scrollOffset >= (this.lines.length - this.visibleLines) * (this.renderer.lineHeight + this.renderer.lineSpacing)) {
                this.scrollOffset = ((this.lines.length - this.visibleLines) * (this.renderer.lineHeight + this.renderer.lineSpacing));
            }
        }
    }

    private void scrollUp() {
        // Moves 5 px toward the top and never goes below 0.
        this.scrollOffset -= 5;
        if (this.scrollOffset < 0)
            this.scrollOffset = 0;
    }

    private void runLoop() {
        // Input is reset on entry and exit so keys pressed before or during the dialog don't leak
        // across.
        GameCanvas.keys.reset();
        GameCanvas.lastFrameMs = System.currentTimeMillis();
        GameCanvas.frameDebt = 0;
        this.running = true;
        while (this.running) {
            GameCanvas.frameDirty = false;
            // Leftover time below 80 ms carries over to the next pass.
            GameCanvas.frameDebt += GameCanvas.frameDelta();
            // run the elapsed time as fixed 80 ms ticks
            for (; GameCanvas.frameDebt > 80 && this.running; GameCanvas.frameDebt -= 80) {
                GameCanvas.frameDirty = true;
                tick();
            }
            // Repaints only when at least one tick ran, so idle passes draw nothing.
            if (GameCanvas.frameDirty) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Keys are read after the sleep, and their effects show at the next tick's repaint.
            handleKeys();
        }
        GameCanvas.keys.reset();
    }
}
