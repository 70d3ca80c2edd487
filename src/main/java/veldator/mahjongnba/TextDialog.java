package veldator.mahjongnba;

import javax.microedition.lcdui.Graphics;
import z.veldator.j2me.graphics.PiFont;

public final class TextDialog {
    public int mode = 0;
    public int kind = 0;
    public MahjongCanvas canvas;
    public int flags;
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
    public int pendingAction = -1;
    public static boolean scrollable = false;
    public int scrollOffset = 0;
    public int visibleLines = 0;

    private TextDialog(int mode, int kind, char[] text, char[] title, PiFont renderer, MahjongCanvas canvas, int flags) {
        this.mode = mode;
        this.kind = kind;
        this.text = text;
        this.title = title;
        this.flags = (byte) flags;
        this.renderer = renderer;
        this.canvas = canvas;
        scrollable = false;
        switch (kind) {
            case 0:
                this.boxWidth = MahjongCanvas.logoImage.getWidth() + 10;
                this.topMargin = 5;
                this.innerWidth = (128 - this.boxWidth);
                break;
            case 1:
            case 2:
                this.boxWidth = 0;
                this.topMargin = 20;
                this.innerWidth = (128 - this.boxWidth * 2);
        }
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
            int i = this.lines.length * (renderer.lineHeight + renderer.lineSpacing) - renderer.lineSpacing;
            this.pendingAction = -1;
            if (i > this.textHeight) {
                scrollable = true;
            }
            this.visibleLines = (this.textHeight / (renderer.lineHeight + renderer.lineSpacing));
            switch (kind) {
                case 2:
                    this.textY += (this.textHeight - i - 16 - 8 >> 1);
                    this.buttonY = (this.textY + i + 8);
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        if (this.kind == 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 128);
            int i = (128 - (MahjongCanvas.logoImage.getWidth() + MahjongCanvas.licenseImage.getWidth())) / 3;
            graphics.drawImage(MahjongCanvas.logoImage, i, 64, 6);
            graphics.drawImage(MahjongCanvas.licenseImage, i + MahjongCanvas.logoImage.getWidth() + i, 64, 6);
        } else {
            MahjongCanvas.drawBackground(graphics);
        }
        if (this.renderer != null) {
            this.renderer.setStyle(1);
        }
        if (this.title != null && !this.title.equals(""))
            if ((MahjongCanvas.state != 2) || (MahjongCanvas.phase != 4))
                if ((MahjongCanvas.state != 2) || (MahjongCanvas.phase != 9))
                    if (this.renderer == null)
                        graphics.drawString(this.title.toString(), 0, 0, 20);
                    else {
                        this.renderer.drawText(graphics, this.title, 0, 0, 128, 20, 3);
                    }
        if (this.renderer != null) {
            this.renderer.setStyle(0);
        }
        graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
        switch (this.mode) {
            case 0:
                if (MahjongCanvas.state == 2 && (MahjongCanvas.phase == 4 || MahjongCanvas.phase == 9))
                    MahjongCanvas.drawPanel(graphics, 0, 64 - MahjongCanvas.font.lineHeight, 128, 2 * MahjongCanvas.font.lineHeight);
            case 1:
            case 2:
                if (scrollable) {
                    this.renderer.drawLines(graphics, this.text, this.lines, this.textX, this.textY - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineSpacing), this.textWidth, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineSpacing), this.visibleLines + 1);
                } else if (this.text != null) {
                    if (this.renderer != null) {
                        graphics.setClip(this.textX, this.textY - 1, this.textWidth, this.textHeight);
                        this.renderer.drawText(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 3);
                    } else {
                        graphics.drawString(this.text.toString(), 64, 64, 20);
                        graphics.drawString(this.title.toString(), 0, 0, 20);
                    }
                }
                break;
            case 3:
                this.renderer.drawText(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 17);
        }
        graphics.setClip(0, 0, 128, 128);
        switch (this.mode) {
            case 3:
                graphics.drawRect(4, this.buttonY, 119, 15);
                this.renderer.drawString(graphics, MahjongCanvas.keys.inputText.toString(), 4, this.buttonY, 120, 16, 3);
        }
        if (scrollable) {
            // scroll arrows above and below the text area
            graphics.setColor(-1703936);
            for (int i = 0; i < this.borderThickness; i++) {
                int j = this.borderWidth - 2 * i;
                int k = 128 - j >> 1;
                graphics.drawLine(k, this.borderTop + this.borderThickness - i - 1, k + j - 1, this.borderTop + this.borderThickness - i - 1);
                graphics.drawLine(k, this.borderBottom - this.borderThickness + i, k + j - 1, this.borderBottom - this.borderThickness + i);
            }
        }
        if ((this.mode != 2) && (this.kind != 0))
            MahjongCanvas.drawSoftKeys(graphics, this.flags);
    }

    public static int show(int mode, int kind, char[] text, char[] title, PiFont renderer, MahjongCanvas canvas, int flags) {
        MahjongCanvas.currentScreen = new TextDialog(mode, kind, text, title, renderer, canvas, flags);
        MahjongCanvas.currentScreen.runLoop();
        int result = MahjongCanvas.currentScreen.state;
        MahjongCanvas.currentScreen = null;
        System.gc();
        return result;
    }

    private void tick() {
        if (scrollable) {
            if (this.pendingAction == 1)
                scrollUp();
            else if (this.pendingAction == 2)
                scrollDown();
        }
        if (this.kind == 0) {
            this.timer += 80;
            if (this.timer > 5000) {
                this.running = false;
            }
        }
        switch (this.mode) {
            case 3:
                if (MahjongCanvas.keys.inputText.length() == 0)
                    this.flags = 4;
                else if (MahjongCanvas.keys.inputText.length() < 3)
                    this.flags = 8;
                else if (MahjongCanvas.keys.inputText.length() >= 3)
                    this.flags = 9;
        }
    }

    private void handleKeys() {
        if (MahjongCanvas.keys == null) {
            return;
        }
        while (MahjongCanvas.keys.hasEvents) {
            this.pendingAction = -1;
            char c = MahjongCanvas.keys.nextKey();
            switch (MahjongCanvas.keys.eventType) {
                case 0:
                    switch (c) {
                        case '\0':
                        case '\002':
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
                            deleteLastChar();
                            break;
                    }
                    break;
                case 1:
                    this.pendingAction = -1;
            }
        }

        MahjongCanvas.keys.eventType = -100;
    }

    private void deleteLastChar() {
        if (MahjongCanvas.keys.inputText != null)
            if (MahjongCanvas.keys.inputText.length() > 0)
                MahjongCanvas.keys.inputText.deleteCharAt(MahjongCanvas.keys.inputText.length() - 1);
            else
                this.running = false;
    }

    private void scrollDown() {
        if (this.lines != null) {
            this.scrollOffset += 5;
            if (scrollOffset >= (this.lines.length - this.visibleLines) * (this.renderer.lineHeight + this.renderer.lineSpacing)) {
                this.scrollOffset = ((this.lines.length - this.visibleLines) * (this.renderer.lineHeight + this.renderer.lineSpacing));
            }
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 5;
        if (this.scrollOffset < 0)
            this.scrollOffset = 0;
    }

    private void runLoop() {
        MahjongCanvas.keys.reset();
        MahjongCanvas.lastTickMs = System.currentTimeMillis();
        MahjongCanvas.tickCarry = 0;
        this.running = true;
        while (this.running) {
            MahjongCanvas.frameReady = false;
            MahjongCanvas.tickCarry = ((int) (MahjongCanvas.tickCarry + MahjongCanvas.elapsedMillis()));
            // run the elapsed time as fixed 80 ms ticks
            for (; ((MahjongCanvas.tickCarry <= 80 ? 0 : 1) & (this.running ? 1 : 0)) != 0; MahjongCanvas.tickCarry -= 80) {
                MahjongCanvas.frameReady = true;
                tick();
            }
            if (MahjongCanvas.frameReady) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException localThread) {
                localThread.printStackTrace();
            }
            handleKeys();
        }
        MahjongCanvas.keys.reset();
    }
}
