/*
 * Runs the screens of a dart game on MIDP lcdui as a state machine kept in the inherited state
 * field. The screens are loading, a sound prompt, the main menu, name entry, a level gallery, text
 * pages, the start-score choice and play on a DartGame board. Each frame, update reads the key
 * flags, acts for the current state and moves on through setState, which drops per-screen images,
 * collects garbage and loads what the new state paints. paint then draws that state and the bottom
 * labels, using text from a numbered string table and two bitmap fonts. The loading stages of
 * state 1 must run first, because fonts, text, colours and sounds are read there and later states
 * use them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends ScreenBase
{
    /**
     * Sound on or off, set at the prompt of state 6 and by the sound menu entry, and not written
     * to a slot. Together with musicMode it gives three settings: off, music (musicMode 1, tracks
     * through playClip) and effects (musicMode 2, selectSound on key presses). playClip starts
     * nothing while this is false.
     */
    public boolean soundEnabled;
    /**
     * 1 or 2 as described for soundEnabled; kept in slot 3, which state 6 reads and sets to 1
     * while it is still 0.
     */
    public int musicMode;
    /**
     * Index into musicTracks of the running track, or -1 for none. playClip sets it and stopClip
     * puts it back to -1, so it must hold -1 before either is first called.
     */
    public int playingIndex;
    /**
     * Filled at load stage 5; this class passes 0 for the menu, 1 after a lost game and 2 after a
     * won game to playClip.
     */
    private Animation[] musicTracks;
    /**
     * Key-press sound, played only when soundEnabled is true and musicMode is 2.
     */
    private SoundClip selectSound;
    /**
     * Loaded at load stage 6 and kept public, as badSound is at stage 7.
     */
    public SoundClip goodSound;
    public SoundClip badSound;
    /**
     * State that the transition state 7 hands over to after it has been shown for five frames.
     */
    private int returnState;
    /**
     * Set just before setState so that call shows state 7 first. setState clears the flag, stores
     * the target in returnState and returns; the later setState(returnState) from update then
     * loads the target screen.
     */
    private boolean transitionPending;
    private Image fontSmall;
    private Image fontSmallAlt;
    /**
     * Advance width in pixels of each plain-font character, indexed by the low byte of the char;
     * characters missing from the font data keep width 0 and offset 0.
     */
    private byte[] glyphWidths;
    private byte spaceWidth;
    /**
     * Height of one glyph row in the plain font image, and the base line height used by the text
     * layouts in paint.
     */
    public byte lineSpacing;
    /**
     * Vertical position of each glyph inside the plain font image, whose glyphs are stacked in
     * rows lineSpacing pixels tall in the order the font data lists them.
     */
    private short[] glyphOffsets;
    private Image fontBold;
    private Image fontBoldAlt;
    /**
     * The same tables for the bold font read from FB. The layout code picks these when the font
     * selector is below 8, and drawText picks them for selectors up to 4.
     */
    private byte[] boldGlyphWidths;
    private short[] boldGlyphOffsets;
    private byte boldSpaceWidth;
    public byte boldLineSpacing;
    /**
     * Table strings by id 0 to 255; ids the data does not list stay null.
     */
    private String[] textLines;
    /**
     * Style word per text id: bits 0-1 are the alignment, bits 2-7 the font selector taken with
     * mask 0xfc, and bits 8 and up the tracking in pixels. For example 0x211 means centred (1),
     * selector 16 (the plain font) and tracking 2.
     */
    private int[] textStyles;
    private DataReader textReader;
    private Image backgroundImage;
    private Image overlayImage;
    private Image scoreImage;
    private Image iconImage;
    /**
     * Colours read at load stage 3 and passed to setColor as RGB. barColor fills the transition
     * bar; accentColor draws its top line and the pause banner; backgroundColor fills most text
     * screens; headerColor fills the menu header.
     */
    private int barColor;
    private int accentColor;
    private int backgroundColor;
    private int headerColor;
    /**
     * Cursor shared by several screens: the menu entry, the name character being edited, the
     * 301/501 choice, and the first visible line on the scrolling text screens. setState resets it
     * to 0.
     */
    private int selectedIndex;
    /**
     * Frames since the last setState; timers compare it with fixed counts and blinking tests its
     * low three bits.
     */
    public int frameCounter;
    /**
     * Loading step of state 1, from 0 to 12; paint turns it into the progress bar.
     */
    private int loadStage;
    private int barHeight;
    private String leftLabel;
    private String rightLabel;
    /**
     * Bottom texts drawn by paint while showOverlayText is true; a non-empty centerText replaces
     * both side labels. paint compares these with the literal "" by reference, so an empty value
     * must be exactly that literal.
     */
    private String centerText;
    private boolean showOverlayText;
    /**
     * Five-character player name. Load stage 0 fills it from slots 14 to 18, while the name entry
     * screen writes it to slots 9 to 13.
     */
    private StringBuffer nameBuffer;
    private String[] lines;
    /**
     * Number of unlocked levels, kept in slot 4; a game plays level levelCount + 1 unless slot 8
     * is 1.
     */
    private int levelCount;
    /**
     * Zero-based level shown in the gallery or intro; its picture is "G0" followed by currentLevel
     * + 1.
     */
    private int currentLevel;
    private boolean paused;
    /**
     * Top-left corner of the moving panel of state 22.
     */
    private int panelX;
    private int panelY;
    /**
     * Game board created by start. State 13 initialises it, and update feeds it keys and reads its
     * state field, where 1 ends the game as won and 3 as lost.
     */
    private DartGame board;

    /**
     * Creates the board and enters the loading state 1. transitionPending is still false here, so
     * setState loads the logo at once instead of showing the transition bar.
     */
    public final void start()
    {
        if(guardKey7 != GuardTable.keys[7])
            return;
        playingIndex = -1;
        board = new DartGame(this);
        setState(1);
    }

    /**
     * Sets the bottom texts from text ids, where -1 means none. A center id wins and empties both
     * side labels; otherwise each side is filled or emptied on its own. For example
     * setMessages(-1, 6, -1) leaves only text 6 on the right.
     */
    private void setMessages(int left, int right, int center)
    {
        if(guardKey2 != GuardTable.keys[2])
            return;
        if(center == -1)
        {
            centerText = "";
            if(left == -1)
                leftLabel = "";
            else
                leftLabel = getText(left);
            if(right == -1)
            {
                rightLabel = "";
            } else
            {
                rightLabel = getText(right);
            }
        } else
        {
            centerText = getText(center);
            leftLabel = "";
            rightLabel = "";
        }
    }

    /**
     * Reads the plain font (FS) and then the bold font (FB) in the same format: a space-width
     * byte, a line-height byte, then pairs of character code and width. The k-th pair listed gets
     * offset k times the line height, so with line height 10 the third glyph sits at offset 20 in
     * its image.
     */
    private void loadFonts()
    {
        if(guardKey2 != GuardTable.keys[2])
            return;
        fontSmall = loadImage("FS1");
        fontSmallAlt = loadImagePair("FS1", "FS2");
        DataReader reader = openReader("FS");
        spaceWidth = reader.readByte();
        lineSpacing = reader.readByte();
        glyphWidths = new byte[256];
        glyphOffsets = new short[256];
        for(int n = 0; n < 256; n++)
            glyphWidths[n] = 0;

        int code = 0;
        int offset = 0;
        // The test on code never ends the loop, because code is masked into 0 to 255. Only a byte
        // of -1 (0xFF) in the code position ends the table, so character 255 cannot be given a
        // glyph.
        while(code != -1) 
        {
            byte value;
            if((value = reader.readByte()) == -1)
                break;
            code = value & 0xff;
            glyphWidths[code] = reader.readByte();
            glyphOffsets[code] = (short)offset;
            offset += lineSpacing;
        }

        // Space gets its own width and offset 8000, so drawText places the image 8000 pixels above
        // the clip; nothing shows, but the pen still advances.
        glyphWidths[32] = spaceWidth;
        glyphOffsets[32] = 8000;
        fontBold = loadImage("FB1");
        fontBoldAlt = loadImagePair("FB1", "FB2");
        DataReader boldReader = openReader("FB");
        boldSpaceWidth = boldReader.readByte();
        boldLineSpacing = boldReader.readByte();
        boldGlyphWidths = new byte[256];
        boldGlyphOffsets = new short[256];
        for(int n = 0; n < 256; n++)
            boldGlyphWidths[n] = 0;

        int boldCode = 0;
        int boldOffset = 0;
        while(boldCode != -1) 
        {
            byte value;
            if((value = boldReader.readByte()) == -1)
                break;
            boldCode = value & 0xff;
            boldGlyphWidths[boldCode] = boldReader.readByte();
            boldGlyphOffsets[boldCode] = (short)boldOffset;
            boldOffset += boldLineSpacing;
        }

        boldGlyphWidths[32] = boldSpaceWidth;
        boldGlyphOffsets[32] = 8000;
    }

    /**
     * Reads the text table T_DE: a count byte, then for each entry the low style byte, the id, the
     * high style byte and the string. Pass true on the first call so the arrays exist; false
     * reuses the arrays already allocated and overwrites the entries read again.
     */
    private void loadText(boolean allocate)
    {
        if(guardKey4 != GuardTable.keys[4])
            return;
        if(allocate)
        {
            textLines = new String[256];
            textStyles = new int[256];
        } else
        {
            textReader = null;
        }
        textReader = openReader("T_DE");
        int count = textReader.readByte() & 0xff;
        for(int entry = 0; entry < count; entry++)
        {
            int styleLow = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            textStyles[id] = styleLow |
                (textReader.readByte() & 0xff) << 8;
            textLines[id] = textReader.readString();
            // Only entry 203 gets "<VER>" replaced with the version, and any other '<' is copied
            // unchanged. The check reads up to four characters past '<' and stops at the first
            // mismatch, so a '<' ending the text, or a start of "<VER>" cut off by the end, throws
            // StringIndexOutOfBoundsException.
            if(id == 203)
            {
                String raw = textLines[id];
                String expanded = "";
                for(int pos = 0; pos < raw.length(); pos++)
                {
                    char c;
                    if((c = raw.charAt(pos)) == '<')
                    {
                        // "<VER>" is replaced by the version text
                        if(raw.charAt(pos + 1) == 'V' && raw.charAt(pos + 2) == 'E' && raw.charAt(pos + 3) == 'R' && raw.charAt(pos + 4) == '>')
                        {
                            expanded += version;
                            pos += 4;
                        } else
                        {
                            expanded += c;
                        }
                    } else
                    {
                        expanded += c;
                    }
                }

                textLines[id] = expanded;
            }
        }

    }

    /**
     * Returns the table string for id, or null for an id never listed or a failed guard; an id
     * outside 0 to 255 throws ArrayIndexOutOfBoundsException.
     */
    public final String getText(int id)
    {
        if(guardKey3 != GuardTable.keys[3])
            return null;
        return textLines[id];
    }

    /**
     * Draws text one glyph at a time by drawing the whole font image at the pen, moved up by the
     * glyph's offset, under a clip one line tall, so only that glyph's row shows. Selectors up to
     * 4 use bold (0 the bold image, others its alternate); above 4 the plain font, with its
     * alternate image for 12 and 20. align 0 starts at x, 1 adds half of alignWidth, 2 adds all of
     * it, 3 spreads it over the gaps; callers pass the free width, so 1 centres and 2
     * right-aligns.
     */
    public final void drawText(Graphics graphics, String text, int x, int y,
            int tracking, int fontSel, int align, int alignWidth)
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        Image image = fontSmall;
        byte spacing = lineSpacing;
        byte[] widths = glyphWidths;
        short[] offsets = glyphOffsets;
        int baseY = y;
        int length;
        if((length = text.length()) <= 0)
            return;
        if(fontSel > 4)
        {
            if(fontSel == 12 || fontSel == 20)
                image = fontSmallAlt;
        } else
        {
            spacing = boldLineSpacing;
            widths = boldGlyphWidths;
            offsets = boldGlyphOffsets;
            if(fontSel == 0)
                image = fontBold;
            else
                image = fontBoldAlt;
        }
        // The pen and the per-gap extra are kept in 20.12 fixed point so justification can spread
        // a width that does not divide evenly. For example, align 3 with alignWidth 7 over 4
        // characters adds (7 << 12) / 3 to each gap, about 2.33 pixels; a negative total is
        // clamped to 0.
        int extra = tracking << 12;
        if(align == 1)
            x += alignWidth >> 1;
        else
        if(align == 2)
            x += alignWidth;
        else
        if(align == 3 && length > 1 && (extra += (alignWidth << 12) / (length - 1)) < 0)
            extra = 0;
        int penX = x << 12;
        // The clip stays set to this line afterwards; callers that fill shapes next reset it
        // first.
        graphics.setClip(0, y, screenWidth, spacing);
        for(int index = 0; index < length; index++)
        {
            // Characters are looked up by their low byte, so a char above 255 uses the entry of
            // its low byte.
            int code = text.charAt(index) & 0xff;
            graphics.drawImage(image, penX >> 12, baseY - offsets[code], 20);
            penX += (widths[code] << 12) + extra;
        }

    }

    /**
     * Draws a table string using its style word's alignment and tracking, and its font selector
     * when fontSel is -1. For alignments other than 0 it measures the line with the widths
     * drawText will use and passes screenWidth minus that width. Alignment 1 therefore centres on
     * the whole screen: a 60-pixel line on a 176-pixel screen starts at x + 58.
     */
    private void drawTextLine(Graphics graphics, int index, int x, int y, int fontSel)
    {
        if(guardKey0 != GuardTable.keys[0])
            return;
        int style = textStyles[index];
        int align = style & 3;
        if(fontSel == -1)
            fontSel = style & 0xfc;
        int tracking = style >> 8;
        byte[] widths = glyphWidths;
        String text = textLines[index];
        if(fontSel < 8)
            widths = boldGlyphWidths;
        if(align == 0)
        {
            drawText(graphics, text, x, y, tracking, fontSel, 0, 0);
            return;
        }
        int length = text.length();
        int lineWidth = tracking * (length - 1);
        for(int pos = 0; pos < length; pos++)
            lineWidth += widths[text.charAt(pos) & 0xff];

        drawText(graphics, text, x, y, tracking, fontSel, align, screenWidth - lineWidth);
    }

    /**
     * Splits a table string into lines no wider than maxWidth, after replacing <VER> with the
     * version as loadText does for entry 203. Both passes walk the text with the same break rules:
     * the first only counts lines to size the array, and the second cuts the strings. Any change
     * to the rules must therefore go into both. A backslash followed by N forces a break; a word
     * wider than maxWidth with no earlier space stays on one overlong line.
     */
    private String[] wrapText(int id, int maxWidth, int fontSel)
    {
        if(guardKey0 != GuardTable.keys[0])
            return null;
        int style = textStyles[id];
        if(fontSel == -1)
            fontSel = style & 0xfc;
        int tracking = style >> 8;
        byte[] widths = glyphWidths;
        String line = textLines[id];
        if(fontSel < 8)
            widths = boldGlyphWidths;
        String expanded = "";
        for(int pos = 0; pos < line.length(); pos++)
        {
            char ch;
            if((ch = line.charAt(pos)) == '<')
            {
                if(line.charAt(pos + 1) == 'V' && line.charAt(pos + 2) == 'E' && line.charAt(pos + 3) == 'R' && line.charAt(pos + 4) == '>')
                {
                    expanded += version;
                    pos += 4;
                } else
                {
                    expanded += ch;
                }
            } else
            {
                expanded += ch;
            }
        }

        int length = expanded.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int lastSpaceWidth = 0;
        int lineCount = 0;
        int wrapFlag = 0;
        // first pass: count the lines
        for(int pos = 0; pos < length; pos++)
        {
            char ch = expanded.charAt(pos);
            byte glyph = widths[ch & 0xff];
            // Width is tested only on reaching a space, so a word is found too long when the space
            // after it arrives, and the line then ends at the previous space. Example: maxWidth
            // 50, 5-pixel letters, a 3-pixel space and tracking 1 reach width 52 at the second
            // space of "aaaa bbbb cccc". pos rewinds to the first space, and "aaaa" becomes the
            // first line.
            if(ch == ' ')
            {
                if(lastSpace != -1)
                {
                    if(lineWidth > maxWidth)
                    {
                        wrapFlag = 1;
                        pos = lastSpace;
                        lineWidth = lastSpaceWidth;
                        lastSpace = -1;
                    } else
                    {
                        lastSpace = pos;
                        lastSpaceWidth = lineWidth;
                    }
                } else
                {
                    lastSpace = pos;
                    lastSpaceWidth = lineWidth;
                }
            } else
            if(pos == length - 1)
            {
                if(lastSpace != -1 && lineWidth + glyph > maxWidth)
                {
                    wrapFlag = 1;
                    pos = lastSpace;
                    lineWidth = lastSpaceWidth;
                    lastSpace = -1;
                }
            } else
            if(ch == '\\' && pos < length - 1 && expanded.charAt(pos + 1) == 'N')
                if(lineWidth > maxWidth && lastSpace != -1)
                {
                    wrapFlag = 1;
                    pos = lastSpace;
                    lineWidth = lastSpaceWidth;
                    lastSpace = -1;
                } else
                {
                    wrapFlag = 1;
                    pos++;
                    lastSpace = -1;
                }
            int nextWidth;
            if(wrapFlag == 0 && pos != length - 1)
            {
                nextWidth = lineWidth + glyph;
            } else
            {
                lineCount++;
                nextWidth = 0;
                wrapFlag = 0;
            }
            // Each character adds its width plus the tracking, and a new line starts from the
            // tracking value rather than 0.
            lineWidth = nextWidth + tracking;
        }

        String lines[] = new String[lineCount];
        int partWidth = 0;
        int partStart = 0;
        int partNext = 0;
        int partSpace = -1;
        int partSpaceWidth = 0;
        int partIndex = 0;
        String part = "";
        int wrapped = 0;
        // second pass: split the text into the lines
        for(int pos = 0; pos < length; pos++)
        {
            char ch = expanded.charAt(pos);
            byte glyph = widths[ch & 0xff];
            if(ch == ' ')
            {
                if(partSpace != -1)
                {
                    if(partWidth > maxWidth)
                    {
                        wrapped = 1;
                        int cut = partSpace - 1;
                        partNext = partSpace + 1;
                        pos = partSpace;
                        partWidth = partSpaceWidth;
                        partSpace = -1;
                        // The part is cut just before the remembered space, keeping cut -
                        // partStart + 1 characters from the line start. partNext is one past that
                        // space and becomes partStart when the line is stored.
                        part = part.substring(0, cut - partStart + 1);
                    } else
                    {
                        partSpace = pos;
                        partSpaceWidth = partWidth;
                    }
                } else
                {
                    partSpace = pos;
                    partSpaceWidth = partWidth;
                }
            } else
            if(pos == length - 1)
            {
                if(partSpace != -1 && partWidth + glyph > maxWidth)
                {
                    wrapped = 1;
                    int cut = partSpace - 1;
                    partNext = partSpace + 1;
                    pos = partSpace;
                    partWidth = partSpaceWidth;
                    partSpace = -1;
                    part = part.substring(0, cut - partStart + 1);
                }
            } else
            if(ch == '\\' && pos < length - 1 && expanded.charAt(pos + 1) == 'N')
                if(partWidth > maxWidth && partSpace != -1)
                {
                    wrapped = 1;
                    int cut = partSpace - 1;
                    partNext = partSpace + 1;
                    pos = partSpace;
                    partWidth = partSpaceWidth;
                    partSpace = -1;
                    part = part.substring(0, cut - partStart + 1);
                } else
                {
                    wrapped = 1;
                    // For a forced break the next line starts after both characters of the pair,
                    // and neither character is appended to the part.
                    partNext = pos + 2;
                    pos++;
                    partSpace = -1;
                }
            int nextWidth;
            if(wrapped == 0 && pos != length - 1)
            {
                part += ch;
                nextWidth = partWidth + glyph;
            } else
            {
                // The current character is appended only when the line ends because the text ends,
                // not after a break.
                if(wrapped == 0)
                    part += ch;
                lines[partIndex] = part;
                partIndex++;
                nextWidth = 0;
                wrapped = 0;
                partStart = partNext;
                part = "";
            }
            partWidth = nextWidth + tracking;
        }

        return lines;
    }

    /**
     * Width in pixels of text as drawText lays it out: the glyph widths plus the tracking between
     * each pair of characters. "AB" with widths 6 and 7 and tracking 1 measures 14; an empty
     * string gives minus the tracking.
     */
    public final int measureText(String text, int tracking, boolean bold)
    {
        if(guardKey1 != GuardTable.keys[1])
            return 0;
        int length = text.length();
        int width = (length - 1) * tracking;
        if(bold)
        {
            for(int n = 0; n < length; n++)
                width += boldGlyphWidths[text.charAt(n) & 0xff];

        } else
        {
            for(int n = 0; n < length; n++)
                width += glyphWidths[text.charAt(n) & 0xff];

        }
        return width;
    }

    /**
     * Switches screens. It drops the per-screen images and lines, clears the keys and runs the
     * garbage collector twice around a 100 ms sleep, so old images can be freed before new ones
     * load. With transitionPending set it only enters state 7; otherwise it loads what the new
     * state paints. Some branches call setState again, and anything set after such a nested call
     * must come after it, because that call clears images and lines.
     */
    private void setState(int newState)
    {
        if(guardKey5 != GuardTable.keys[5])
            return;
        needsRepaint = false;
        state = newState;
        backgroundImage = null;
        overlayImage = null;
        scoreImage = null;
        lines = null;
        clearKeys();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch(InterruptedException ignored)
        {
        }
        runtime.gc();
        // States whose paint draws its own bottom texts, the loading logo and the sound prompt,
        // turn this off again below.
        showOverlayText = true;
        frameCounter = 0;
        loadStage = 0;
        selectedIndex = 0;
        paused = false;
        if(transitionPending)
        {
            transitionPending = false;
            returnState = newState;
            state = 7;
            setMessages(-1, -1, 11);
            needsRepaint = true;
            return;
        }
        // Game: the level is levelCount + 1, the first one not yet unlocked; with levelCount 2
        // this loads picture G03 and sets currentLevel to 2. The start score in slot 7 goes to the
        // board.
        if(state == 13)
        {
            stopClip();
            int level = levelCount + 1;
            // Once slot 8 is 1, the level comes from random(levelCount) instead of the level after
            // the unlocked ones.
            if(readSlot(8) == 1)
            {
                level = random(levelCount) + 1;
                backgroundImage = loadImage("G0" + level);
            } else
            {
                backgroundImage = loadImage("G0" + level);
            }
            currentLevel = level - 1;
            board.initialize(screenWidth, screenHeight, levelCount, readSlot(7), getText(36), loadImage("C"), loadImage("P1"), loadImage("P2"), loadImage("GU"), loadImage("GD"), loadImage("F1"), loadImage("T"), loadImage("CEL"), loadImage("T2"));
            setMessages(-1, 6, -1);
        } else
        if(state == 1)
        {
            showOverlayText = false;
            backgroundImage = loadImage("LG");
        } else
        if(state == 6)
        {
            // Reads the music setting, storing 1 in slot 3 while it is still 0; the value is saved
            // only by a later saveProgress.
            if(readSlot(3) == 0)
            {
                musicMode = 1;
                setSlot(3, musicMode);
            } else
            {
                musicMode = readSlot(3);
            }
            lines = wrapText(0, screenWidth - 40, 16);
            showOverlayText = false;
            overlayImage = loadImage("ML2");
        } else
        if(state == 8)
        {
            backgroundImage = loadImage("MI");
            overlayImage = loadImage("ML1");
            scoreImage = loadImage("ML2");
            setMessages(4, -1, -1);
            playClip(0);
        } else
        if(state == 12)
        {
            selectedIndex = 0;
            backgroundImage = loadImage("ML2");
            setMessages(4, 6, -1);
        } else
        if(state == 10)
        {
            backgroundImage = loadImage("ML2");
            setMessages(3, 6, -1);
        } else
        if(state == 16)
        {
            if(levelCount != 0)
            {
                backgroundImage = loadImage("G0" + (currentLevel + 1));
                overlayImage = loadImage("AR");
                if(levelCount <= 1)
                    centerText = "";
                else
                    centerText = (currentLevel + 1) + "/" + levelCount;
                lines = wrapText(200 + currentLevel, screenWidth, 0);
            } else
            {
                backgroundImage = loadImage("EMPTY");
                overlayImage = loadImage("ML2");
                lines = wrapText(33, screenWidth - 10, 16);
                setMessages(-1, 6, -1);
            }
        } else
        if(state == 21)
        {
            backgroundImage = loadImage("G0" + (currentLevel + 1));
            setMessages(-1, -1, 10);
        } else
        if(state == 17)
        {
            if(readSlot(8) == 0)
            {
                levelCount++;
                currentLevel = levelCount - 1;
                backgroundImage = loadImage("G0" + (currentLevel + 2));
                if(backgroundImage != null)
                {
                    setSlot(4, levelCount);
                    saveProgress();
                    setState(21);
                } else
                {
                    backgroundImage = loadImage("G0" + (currentLevel + 1));
                    if(backgroundImage == null)
                    {
                        levelCount--;
                        currentLevel = levelCount - 1;
                    }
                    setSlot(4, levelCount);
                    // setState(21) clears overlayImage and lines, so the state 22 panel and its
                    // text must be loaded after it returns.
                    setState(21);
                    if(readSlot(8) == 0)
                    {
                        state = 22;
                        overlayImage = loadImage("ML2");
                        lines = wrapText(32, screenWidth - 10, 16);
                        // Subtraction binds tighter than the shift, so this is (screenWidth -
                        // width) >> 1, the centred position.
                        panelX = screenWidth - overlayImage.getWidth() >> 1;
                        panelY = screenHeight - overlayImage.getHeight() >> 1;
                        setSlot(8, 1);
                    }
                    saveProgress();
                }
            } else
            {
                setState(21);
            }
        } else
        if(state == 18)
        {
            levelCount = 0;
            setSlot(4, levelCount);
            saveProgress();
            setState(8);
        } else
        if(state == 14)
        {
            backgroundImage = loadImage("ML2");
            setMessages(-1, 6, -1);
            lines = wrapText(120, screenWidth - 10, 16);
        } else
        if(state == 15)
        {
            backgroundImage = loadImage("ML2");
            setMessages(-1, 6, -1);
            lines = wrapText(130, screenWidth - 10, 16);
        }
        needsRepaint = true;
    }

    public final void stopClip()
    {
        if(guardKey2 != GuardTable.keys[2])
            return;
        if(playingIndex != -1)
        {
            musicTracks[playingIndex].stop();
            playingIndex = -1;
        }
    }

    /**
     * Starts track index unless it is already playing. Anything playing is stopped first, and a
     * new track starts only with sound on and musicMode 1, so -1 or the effects setting just stops
     * the music.
     */
    public final void playClip(int index)
    {
        if(guardKey2 != GuardTable.keys[2])
            return;
        if(index == playingIndex && index != -1)
            return;
        stopClip();
        if(playingIndex == -1 && musicMode == 1 && index != -1 && soundEnabled)
        {
            // the menu music loops, the other tracks play once
            if(index == 0)
                musicTracks[index].play(-1);
            else
                musicTracks[index].play(1);
            playingIndex = index;
        }
    }

    /**
     * Ends a game as won (state 19, track 2) or lost (state 20, track 1), zeroing and saving slots
     * 5 and 6 in both cases. The state is set directly rather than through setState, so the board
     * and its images stay and paint keeps drawing the board under the end screen.
     */
    private void startEndSequence(boolean won)
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        frameCounter = 0;
        clearKeys();
        if(won)
        {
            setSlot(5, 0);
            setSlot(6, 0);
            saveProgress();
            state = 19;
            playClip(2);
            return;
        }
        setSlot(5, 0);
        setSlot(6, 0);
        saveProgress();
        state = 20;
        playClip(1);
    }

    /**
     * Pauses only during play, as the cancel key does in update, but without the key sound.
     */
    public final void pauseGame()
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        clearKeys();
        if(state == 13)
        {
            stopClip();
            paused = true;
            setMessages(1, 2, -1);
        }
    }

    public final void stopGameMusic()
    {
        if(guardKey5 != GuardTable.keys[5])
            return;
        if(state == 13)
            stopClip();
    }

    /**
     * Runs one frame: counts it, then acts on the key flags for the current state. Most handlers
     * clear the flags they used and return right after changing state, so one press does one
     * thing.
     */
    public final void update()
    {
        if(guardKey5 != GuardTable.keys[5])
            return;
        frameCounter++;
        if(state == 13)
        {
            if(!paused)
            {
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = true;
                    setMessages(1, 2, -1);
                    return;
                }
                // When the board returns false, every key flag is cleared.
                if(!board.handleInput(keyLeft, keyRight, keyUp, keyDown, keyConfirm, keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8, keyNum9))
                    clearKeys();
                if(board.state == 1)
                {
                    startEndSequence(true);
                    return;
                }
                if(board.state == 3)
                {
                    startEndSequence(false);
                    return;
                }
            } else
            {
                // In the pause menu the left soft key saves both scores and the board's start
                // score to slots 5 to 7, then leaves for the menu.
                if(keySoftLeft)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    setSlot(5, board.scoreLeft);
                    setSlot(6, board.scoreRight);
                    setSlot(7, board.startScoreLeft);
                    saveProgress();
                    transitionPending = true;
                    setMessages(-1, -1, 11);
                    setState(8);
                    return;
                }
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = false;
                    setMessages(-1, 6, -1);
                    return;
                }
            }
        } else
        if(state == 19)
        {
            if(!paused)
            {
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = true;
                    keyCancel = false;
                    setMessages(1, 2, -1);
                    return;
                }
                // With autoAdvance the end screen moves on by itself after 64 frames; after a win
                // this goes through state 17 to level progression.
                if(frameCounter > 64 && autoAdvance)
                {
                    transitionPending = true;
                    stopClip();
                    setState(17);
                    return;
                }
            } else
            {
                // While paused the counter is stepped back, undoing the increment at the top, so
                // the 64-frame auto-advance waits until the pause ends.
                frameCounter--;
                if(keySoftLeft)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    setState(8);
                    return;
                }
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = false;
                    setMessages(-1, 6, -1);
                    return;
                }
            }
        } else
        if(state == 20)
        {
            if(!paused)
            {
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = true;
                    setMessages(1, 2, -1);
                    return;
                }
                // After a loss the auto-advance goes straight to the menu instead of through level
                // progression.
                if(frameCounter > 64 && autoAdvance)
                {
                    transitionPending = true;
                    stopClip();
                    setState(8);
                    return;
                }
            } else
            {
                frameCounter--;
                if(keySoftLeft)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    setState(8);
                    return;
                }
                if(keyCancel)
                {
                    clearKeys();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    paused = false;
                    setMessages(-1, 6, -1);
                    return;
                }
            }
        } else
        if(state == 1)
        {
            // Each loading stage waits until the counter passes 2, so a stage runs every third
            // frame; stage 11 waits past 60 to hold the logo. Stages 9 to 11 load nothing, and
            // stage 12 leaves for the sound prompt.
            int delay = 2;
            if(loadStage == 11)
                delay = 60;
            if(frameCounter > delay)
            {
                frameCounter = 0;
                if(loadStage == 0)
                {
                    // setLength pads the buffer to five characters with zero chars, which the code
                    // below overwrites from defaults or from slots.
                    nameBuffer = new StringBuffer("A");
                    nameBuffer.setLength(5);
                    if(readSlot(0) == 0)
                    {
                        // first start: default high scores and player name
                        setSlot(0, 1);
                        // Writes eight default entries to each of two score tables, numbered 0 and
                        // 1, through setScore.
                        for(int k = 0; k < 2; k++)
                        {
                            setScore(10000, "ACE  ", k);
                            setScore(9000, "BLAZE", k);
                            setScore(8000, "COMET", k);
                            setScore(7000, "DART ", k);
                            setScore(6000, "EAGLE", k);
                            setScore(5000, "FLASH", k);
                            setScore(4000, "GHOST", k);
                            setScore(3000, "HAWK ", k);
                        }

                        // The default name is A followed by four spaces. It is stored in slots 14
                        // to 18 together with unlock count 0 and a cleared slot 8.
                        for(int k = 1; k < 5; k++)
                            nameBuffer.setCharAt(k, ' ');

                        for(int k = 0; k < 5; k++)
                            setSlot(14 + k, nameBuffer.charAt(k));

                        levelCount = 0;
                        setSlot(4, levelCount);
                        setSlot(8, 0);
                        saveProgress();
                    } else
                    {
                        levelCount = readSlot(4);
                        for(int k = 0; k < 5; k++)
                            nameBuffer.setCharAt(k, (char)readSlot(14 + k));

                    }
                }
                if(loadStage == 1)
                    loadFonts();
                if(loadStage == 2)
                    loadText(true);
                if(loadStage == 3)
                {
                    // The colour data holds seven ints read in order; the first, third and seventh
                    // are read only to step past them.
                    DataReader reader = openReader("C");
                    reader.readInt();
                    barColor = reader.readInt();
                    reader.readInt();
                    accentColor = reader.readInt();
                    backgroundColor = reader.readInt();
                    headerColor = reader.readInt();
                    reader.readInt();
                    setMessages(-1, -1, -1);
                    barHeight = 13;
                }
                if(loadStage == 4)
                    iconImage = loadImage("ICONS");
                if(loadStage == 5)
                {
                    musicTracks = new Animation[5];
                    musicTracks[0] = loadMusic("MMENU");
                    musicTracks[1] = loadMusic("MLOSE");
                    musicTracks[2] = loadMusic("MWIN");
                    musicTracks[3] = loadMusic("MLCOM");
                    musicTracks[4] = loadMusic("MLNCOM");
                }
                if(loadStage == 6)
                    goodSound = loadSound("WGOOD", 0);
                if(loadStage == 7)
                    badSound = loadSound("WBAD", 0);
                if(loadStage == 8)
                    selectSound = loadSound("WSEL", 0);
                if(loadStage == 12)
                    setState(6);
                loadStage++;
                return;
            }
        } else
        if(state == 6)
        {
            // Cancel answers the prompt with sound off; the left soft key or confirm answers with
            // sound on.
            if(keySoftLeft || keyConfirm || keyCancel)
            {
                if(keyCancel)
                    soundEnabled = false;
                else
                    soundEnabled = true;
                transitionPending = true;
                setState(8);
                return;
            }
        } else
        if(state == 7)
        {
            // Shows the bar for five frames (5 is the first count above 4), then loads the target.
            // transitionPending is already false, so this setState does the real load.
            if(frameCounter > 4)
            {
                setState(returnState);
                return;
            }
        } else
        if(state == 16)
        {
            // Right and left step through the unlocked levels with wrap-around, for example from
            // the last of three back to 0. The state is re-entered through the transition so the
            // new picture loads.
            if(levelCount > 1)
            {
                if(keyRight)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    currentLevel++;
                    if(currentLevel >= levelCount)
                        currentLevel = 0;
                    transitionPending = true;
                    setState(16);
                    return;
                }
                if(keyLeft)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    currentLevel--;
                    if(currentLevel < 0)
                        currentLevel = levelCount - 1;
                    transitionPending = true;
                    setState(16);
                    return;
                }
            }
            if(keyCancel)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                transitionPending = true;
                setState(8);
                return;
            }
        } else
        if(state == 21)
        {
            // Confirm or the 5 key starts the game, which plays level levelCount + 1.
            if(keyConfirm || keyNum5)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                transitionPending = true;
                setState(13);
                return;
            }
        } else
        if(state == 22)
        {
            // Every 21 frames the panel gets a new position from random over the free space.
            if(frameCounter > 20)
            {
                frameCounter = 0;
                panelX = random(screenWidth - overlayImage.getWidth());
                panelY = random(screenHeight - overlayImage.getHeight());
            }
            if(keyConfirm || keyNum5)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                transitionPending = true;
                setState(8);
                return;
            }
        } else
        if(state == 12)
        {
            // Left and right move the cursor over the five characters, wrapping between 0 and 4.
            // Each flag is cleared so the next frame does not handle it again.
            if(keyLeft)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                keyLeft = false;
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = 4;
            }
            if(keyRight)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                keyRight = false;
                selectedIndex++;
                if(selectedIndex >= 5)
                    selectedIndex = 0;
            }
            char c = nameBuffer.charAt(selectedIndex);
            // Up or confirm moves the character forward through space, A to Z, and back to space;
            // down walks the same cycle backwards. On the first character the cycle skips space
            // and wraps between Z and A, so these keys never make it blank.
            if(keyUp || keyConfirm)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                keyUp = false;
                keyConfirm = false;
                if(c == ' ')
                {
                    c = 'A';
                } else
                {
                    c++;
                    if(c > 'Z')
                    {
                        if(selectedIndex == 0)
                            c = 'A';
                        else
                            c = ' ';
                    }
                }
            }
            if(keyDown)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                keyDown = false;
                if(c == ' ')
                {
                    c = 'Z';
                } else
                {
                    c--;
                    if(c < 'A')
                    {
                        if(selectedIndex == 0)
                            c = 'Z';
                        else
                            c = ' ';
                    }
                }
            }
            nameBuffer.setCharAt(selectedIndex, c);
            // The left soft key writes the name to slots 9 to 13, saves and starts a game through
            // the transition.
            if(keySoftLeft)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                for(int n = 0; n < 5; n++)
                    setSlot(9 + n, nameBuffer.charAt(n));

                saveProgress();
                transitionPending = true;
                setState(13);
                return;
            }
            if(keyCancel)
            {
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                transitionPending = true;
                setState(8);
                return;
            }
        } else
        if(state == 8)
        {
            // The cursor runs over entries 0 to 7 without wrapping and jumps over 3 in both
            // directions, matching paint, which has no entry 3. The key sound is skipped when the
            // cursor is already at the end it moves toward.
            if(keyUp)
            {
                if(musicMode == 2 && soundEnabled && selectedIndex != 0)
                    selectSound.play();
                keyUp = false;
                selectedIndex--;
                if(selectedIndex == 3)
                    selectedIndex = 2;
                if(selectedIndex < 0)
                    selectedIndex = 0;
            }
            if(keyDown)
            {
                if(musicMode == 2 && soundEnabled && selectedIndex != 7)
                    selectSound.play();
                keyDown = false;
                selectedIndex++;
                if(selectedIndex == 3)
                    selectedIndex = 4;
                if(selectedIndex >= 8)
                    selectedIndex = 7;
            }
            // Entry 1 shows no left label and ignores confirm when no level is unlocked or slot 8
            // is 1.
            if(selectedIndex == 1 && (levelCount == 0 || readSlot(8) == 1))
                leftLabel = "";
            else
                leftLabel = getText(4);
            if(keyCancel)
                clearKeys();
            if(keyConfirm || keySoftLeft || keyNum5)
            {
                clearKeys();
                // Entry 0 goes straight to the start-score choice of state 24 when nothing is
                // unlocked; otherwise state 9 asks first with text 31. Both change state directly
                // so the menu's scoreImage stays loaded for their paint.
                if(selectedIndex == 0)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    if(levelCount == 0)
                    {
                        setMessages(4, 6, -1);
                        lines = wrapText(34, screenWidth - 10, 16);
                        state = 24;
                        return;
                    }
                    setMessages(1, 2, -1);
                    lines = wrapText(31, screenWidth - 10, 16);
                    state = 9;
                    return;
                }
                if(selectedIndex == 1 && levelCount != 0 && readSlot(8) == 0)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    transitionPending = true;
                    setState(13);
                    return;
                }
                if(selectedIndex == 2)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    transitionPending = true;
                    currentLevel = 0;
                    setState(16);
                    return;
                }
                if(selectedIndex == 4)
                {
                    // cycles sound off -> music -> effects -> off
                    if(!soundEnabled)
                    {
                        soundEnabled = true;
                        musicMode = 1;
                        playClip(0);
                    } else
                    if(musicMode == 1)
                    {
                        stopClip();
                        musicMode = 2;
                    } else
                    {
                        // The off setting keeps musicMode at 1; playClip(0) then starts nothing
                        // because soundEnabled is false.
                        soundEnabled = false;
                        musicMode = 1;
                        playClip(0);
                    }
                    setSlot(3, musicMode);
                    saveProgress();
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                } else
                if(selectedIndex == 5)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    transitionPending = true;
                    setState(15);
                    return;
                }
                if(selectedIndex == 6)
                {
                    if(musicMode == 2 && soundEnabled)
                        selectSound.play();
                    transitionPending = true;
                    setState(14);
                    return;
                }
                if(selectedIndex == 7)
                {
                    stopClip();
                    saveProgress();
                    exitGame();
                }
                return;
            }
        } else
        if(state == 24)
        {
            // Left or right toggles between 0 (301) and 1 (501); the &= 1 wraps 2 back to 0.
            if(keyLeft || keyRight)
            {
                keyRight = false;
                keyLeft = false;
                selectedIndex++;
                selectedIndex &= 1;
            }
            if(keyConfirm || keySoftLeft || keyNum5)
            {
                clearKeys();
                // A new game clears the saved scores and stores the chosen start score in slot 7,
                // which setState(13) passes to the board.
                setSlot(5, 0);
                setSlot(6, 0);
                if(selectedIndex == 1)
                    setSlot(7, 501);
                else
                    setSlot(7, 301);
                saveProgress();
                transitionPending = true;
                setState(13);
                return;
            }
            // Back to the menu directly; its images are still loaded from state 8.
            if(keyCancel)
            {
                setMessages(4, -1, -1);
                state = 8;
                clearKeys();
                return;
            }
        } else
        if(state == 9)
        {
            // The left soft key wipes all progress and saved scores before the start-score choice.
            if(keySoftLeft)
            {
                clearKeys();
                levelCount = 0;
                setSlot(4, levelCount);
                setSlot(8, 0);
                setSlot(5, 0);
                setSlot(6, 0);
                saveProgress();
                setMessages(4, 6, -1);
                lines = wrapText(34, screenWidth - 10, 16);
                state = 24;
                return;
            }
            if(keyCancel)
            {
                clearKeys();
                setMessages(4, -1, -1);
                state = 8;
                return;
            }
        } else
        {
            // Options screen with two rows. The line after the key handling puts the cursor back
            // on row 0, so only the sound row can be chosen and row 1 never stays selected.
            if(state == 10)
            {
                if(keyUp)
                {
                    if(musicMode == 2 && soundEnabled && selectedIndex != 0)
                        selectSound.play();
                    keyUp = false;
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                if(keyDown)
                {
                    if(musicMode == 2 && soundEnabled && selectedIndex != 1)
                        selectSound.play();
                    keyDown = false;
                    selectedIndex++;
                    if(selectedIndex >= 2)
                        selectedIndex = 1;
                }
                if(selectedIndex == 1)
                    selectedIndex = 0;
                if(keyConfirm || keySoftLeft || keyNum5)
                {
                    clearKeys();
                    if(selectedIndex == 0)
                    {
                        if(!soundEnabled)
                        {
                            soundEnabled = true;
                            musicMode = 1;
                            playClip(0);
                        } else
                        if(musicMode == 1)
                        {
                            stopClip();
                            musicMode = 2;
                        } else
                        {
                            soundEnabled = false;
                            musicMode = 1;
                            playClip(0);
                        }
                        if(musicMode == 2 && soundEnabled)
                            selectSound.play();
                    }
                }
                if(!keyCancel)
                    return;
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
                // Cancel saves the sound setting and returns to the menu through the shared code
                // below.
                saveProgress();
            } else
            {
                // Text pages 14 and 15 react only to cancel; any other state without a branch
                // above returns here.
                if(state != 14 && state != 15 || !keyCancel)
                    return;
                if(musicMode == 2 && soundEnabled)
                    selectSound.play();
            }
            transitionPending = true;
            setState(8);
        }
    }

    /**
     * Fills size pixels from start with colour bands 2 pixels thick, fading from fromColor to
     * toColor: full-width rows when horizontal is true, full-height columns otherwise. Each band
     * adds delta / (size / 2) per channel in 8.8 fixed point: size 100 fading red 0x70 to 0x30
     * adds -16384 / 50 = -327 per band. A size below 2 makes the divisor 0, and the division
     * throws ArithmeticException.
     */
    public final void drawGradient(Graphics graphics, int start, int size, int fromColor, int toColor, boolean horizontal)
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        // colour channels in 8.8 fixed point
        int redA = (fromColor & 0xff0000) >> 8;
        int greenA = fromColor & 0xff00;
        int blueA = (fromColor & 0xff) << 8;
        int redB = (toColor & 0xff0000) >> 8;
        int greenB = toColor & 0xff00;
        int blueB = (toColor & 0xff) << 8;
        int dR = redB - redA;
        int dG = greenB - greenA;
        int dB = blueB - blueA;
        int lineCount = size >> 1;
        int stepR = dR / lineCount;
        int stepG = dG / lineCount;
        int stepB = dB / lineCount;
        int end = size + start;
        if(horizontal)
        {
            for(; start < end; start += 2)
            {
                graphics.setColor(redA >> 8, greenA >> 8, blueA >> 8);
                graphics.fillRect(0, start, screenWidth, 2);
                redA += stepR;
                greenA += stepG;
                blueA += stepB;
            }

            // With an even size the loop stops exactly on end and one more 1-pixel row at end gets
            // the final colour; with an odd size the last band already reaches end.
            if(start == end)
            {
                graphics.setColor(redA >> 8, greenA >> 8, blueA >> 8);
                graphics.fillRect(0, start, screenWidth, 1);
            }
        } else
        {
            for(; start < end; start += 2)
            {
                graphics.setColor(redA >> 8, greenA >> 8, blueA >> 8);
                graphics.fillRect(start, 0, 2, screenHeight);
                redA += stepR;
                greenA += stepG;
                blueA += stepB;
            }

            if(start == end)
            {
                graphics.setColor(redA >> 8, greenA >> 8, blueA >> 8);
                graphics.fillRect(start, 0, 1, screenHeight);
            }
        }
    }

    /**
     * Draws the current state and then, if showOverlayText is set, the bottom labels or the center
     * text. The scrolling text screens also move their first line here on held up and down keys,
     * once per painted frame.
     */
    public final void paint(Graphics graphics)
    {
        if(guardKey4 != GuardTable.keys[4])
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(state == 13 || state == 19 || state == 20)
        {
            // The left soft key has no use during play, so its flag is cleared here; while paused
            // it is left for update.
            if(keySoftLeft && !paused)
                clearKeys();
            graphics.setClip(0, 0, screenWidth, board.turnScoreTicks);
            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, screenHeight - backgroundImage.getHeight() >> 1, 20);
            board.paint(graphics);
            if(paused)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(accentColor);
                // The pause banner with text 26 is centred in the space above the bottom bar; the
                // shift applies to the whole difference, because - binds tighter than >>.
                int y = screenHeight - lineSpacing - barHeight >> 1;
                graphics.fillRect(0, y - 6, screenWidth, lineSpacing + 12);
                drawTextLine(graphics, 26, 0, y, -1);
            }
        } else
        if(state == 1)
        {
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.setColor(0xf2e5d7);
            int progress;
            // The progress bar covers (loadStage + 1) twelfths of the width, capped at 12; on a
            // 176-pixel screen at stage 5 it is 88 pixels wide.
            if((progress = loadStage + 1) > 12)
                progress = 12;
            graphics.fillRect(0, screenHeight - 4, (screenWidth * progress) / 12, 4);
        } else
        if(state == 6)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1, screenHeight - overlayImage.getHeight() >> 1, 20);
            // Lines are spaced lineSpacing + 4 apart from a top just above the middle, at least 5,
            // then moved up so the block ends 5 pixels above the soft-key row. With height 208 and
            // lineSpacing 10 the top is 87 and four lines end at 148, above 192, so nothing moves.
            int step = lineSpacing + 4;
            int blockHeight = lines.length * step;
            int y;
            if((y = (screenHeight - step >> 1) - lineSpacing) < 5)
                y = 5;
            int overflow;
            if((overflow = (y + blockHeight) + 5 - ((screenHeight - lineSpacing) - 6)) > 0)
                y -= overflow;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int n = 0; n < lines.length; n++)
            {
                String line = lines[n];
                drawText(graphics, line, 0, y, 1, 16, 1, screenWidth - measureText(line, 1, false));
                y += step;
            }

            // Texts 1 and 2 are the prompt's own bottom labels at the left and right edges, since
            // setState turned the overlay labels off for this state.
            drawText(graphics, getText(1), 2, (screenHeight - lineSpacing) - 2, 1, 16, 0, 0);
            String label = getText(2);
            drawText(graphics, label, (screenWidth - 2) - measureText(label, 1, false), (screenHeight - lineSpacing) - 2, 1, 16, 0, 0);
        } else
        if(state == 8)
        {
            // The header takes its art's height, grown so header and menu art fill the screen, and
            // is never under 25 pixels.
            int headerHeight = overlayImage.getHeight();
            int total;
            if((total = backgroundImage.getHeight() + headerHeight) < screenHeight)
                headerHeight += screenHeight - total;
            if(headerHeight < 25)
                headerHeight = 25;
            graphics.setColor(headerColor);
            graphics.fillRect(0, 0, screenWidth, headerHeight);
            graphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1, headerHeight - overlayImage.getHeight() >> 1, 20);
            // widest menu entry
            int maxWidth = 0;
            // A first pass finds the widest entry using the same fit rules as the drawing pass.
            // For the sound entry it uses the longest of texts 16, 17 and 18, so the column keeps
            // its width when the setting changes.
            for(int entry = 0; entry < 8; entry++)
            {
                if(entry == 3)
                    entry = 4;
                int textId = 23;
                if(entry == 1)
                    textId = 24;
                if(entry == 2)
                    textId = 30;
                if(entry == 4)
                    textId = 14;
                if(entry == 5)
                    textId = 37;
                if(entry == 6)
                    textId = 22;
                if(entry == 7)
                    textId = 5;
                String label = getText(textId);
                if(entry == 4)
                {
                    String prefix = getText(15) + " ";
                    int longestId = 18;
                    if(measureText(getText(18), 2, true) < measureText(getText(16), 2, true))
                        longestId = 16;
                    if(measureText(getText(longestId), 2, true) < measureText(getText(17), 2, true))
                        longestId = 17;
                    label = prefix + getText(longestId);
                }
                int tracking = 1;
                boolean bold = true;
                // Fit rule: bold with tracking 1, else bold with 0, else the plain font with
                // tracking 2, or 1 if that is still too wide; there is no narrower fallback.
                if(measureText(label, 1, true) > (screenWidth - 4))
                {
                    tracking = 0;
                    if(measureText(label, 0, true) > (screenWidth - 4))
                    {
                        tracking = 2;
                        bold = false;
                        if(measureText(label, 2, false) > (screenWidth - 4))
                            tracking = 1;
                    }
                }
                int width;
                if((width = measureText(label, tracking, bold)) > maxWidth)
                    maxWidth = width;
            }

            // The column is the widest entry plus 10 pixels, and each entry is centred in it from
            // x = 1.
            maxWidth += 10;
            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, headerHeight, 20);
            int columnWidth = maxWidth;
            int iconSpace = 5;
            if(iconImage != null)
                iconSpace = iconImage.getWidth() + 2;
            int bottom = screenHeight - 16;
            int top = headerHeight + 16;
            int rowHeight;
            // Each row holds an icon above its text, so its height is the bold line height plus
            // the icon width plus 2, or plus 5 without icons.
            if((rowHeight = boldLineSpacing + iconSpace) < boldLineSpacing + 2)
                rowHeight = boldLineSpacing + 2;
            int firstRowY = top + rowHeight;
            int item = 0;
            // Scrolling: lastShown is the entry half a screen below the cursor, at most 7. item
            // counts the rows that entry's row lies at or below bottom, capped at the cursor.
            // Example: first row 60, row height 30, bottom 192 and cursor 6 give lastShown 7 at
            // 270; three steps reach 180, so drawing starts at item 3, which becomes 4.
            int visible = (bottom - firstRowY) / rowHeight;
            int lastShown;
            if((lastShown = selectedIndex + (visible >> 1)) >= 8)
                lastShown = 7;
            // skip entries so that the selected one stays visible
            for(int rowY = firstRowY + (lastShown * rowHeight); rowY >= bottom; rowY -= rowHeight)
                item++;

            if(item > selectedIndex)
                item = selectedIndex;
            int y = firstRowY;
            // On screens under 128 pixels tall all rows move up by one line height.
            if(screenHeight < 128)
                y = firstRowY - lineSpacing;
            firstRowY = y;
            if(item != 0)
                drawText(graphics, "{", 1, firstRowY - rowHeight, 0, 4, 1, columnWidth - measureText("{", 0, true));
            for(; item < 8; item++)
            {
                if(item == 3)
                    item = 4;
                int textId = 23;
                if(item == 1)
                    textId = 24;
                if(item == 2)
                    textId = 30;
                if(item == 3)
                    textId = 13;
                if(item == 4)
                    textId = 14;
                if(item == 5)
                    textId = 37;
                if(item == 6)
                    textId = 22;
                if(item == 7)
                    textId = 5;
                if(iconImage != null)
                {
                    // The icon image is a column of square frames; clipping to one square and
                    // drawing the image frame * size pixels higher shows that frame just above the
                    // text.
                    int iconSize = iconImage.getWidth();
                    int iconX = 1 + (columnWidth - iconSize >> 1);
                    int iconY = y - iconSize - 1;
                    int frame = 0;
                    if(item == 1)
                        frame = 1;
                    if(item == 2)
                        frame = 2;
                    if(item == 4)
                        frame = 3;
                    if(item == 5)
                        frame = 4;
                    if(item == 6)
                        frame = 5;
                    if(item == 7)
                        frame = 6;
                    graphics.setClip(iconX, iconY, iconSize, iconSize);
                    graphics.drawImage(iconImage, iconX, iconY - (frame * iconSize), 20);
                }
                String label = getText(textId);
                if(item == 4)
                {
                    String prefix = getText(15) + " ";
                    // The sound entry shows text 18 when sound is off, 16 for music and 17 for
                    // effects.
                    int modeId = soundEnabled ? musicMode != 1 ? 17 : 16 : 18;
                    label = prefix + getText(modeId);
                }
                int tracking = 1;
                boolean bold = true;
                int offsetY = 0;
                if(measureText(label, 1, true) > (screenWidth - 4))
                {
                    tracking = 0;
                    if(measureText(label, 0, true) > (screenWidth - 4))
                    {
                        tracking = 2;
                        bold = false;
                        offsetY = 1;
                        if(measureText(label, 2, false) > (screenWidth - 4))
                            tracking = 1;
                    }
                }
                // Selector 4 draws the cursor entry with the alternate bold image; adding 16
                // switches to the plain font, where 20 picks its alternate image.
                int style = 0;
                if(item == selectedIndex)
                    style = 4;
                if(bold)
                {
                    drawText(graphics, label, 1, y + offsetY, tracking, style, 1, columnWidth - measureText(label, tracking, bold));
                } else
                {
                    style += 16;
                    drawText(graphics, label, 1, y + offsetY, tracking, style, 1, columnWidth - measureText(label, tracking, bold));
                }
                if((y += rowHeight) >= bottom)
                    break;
            }

            // The down marker sits one icon height higher and is drawn only when entries remain
            // after the last one drawn. After a full run item is 8, and the increment makes it 9.
            if(iconImage != null)
                y -= iconImage.getWidth() + 2;
            if(++item < 8)
            {
                drawText(graphics, "}", 1, y, 0, 4, 1, columnWidth - measureText("}", 0, true));
            }
        } else
        if(state == 24)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(scoreImage, screenWidth - scoreImage.getWidth() >> 1, screenHeight - scoreImage.getHeight() >> 1, 20);
            int step = lineSpacing + 4;
            int blockHeight = lines.length * step;
            int y;
            if((y = (screenHeight - step >> 1) - lineSpacing) < 5)
                y = 5;
            int overflow;
            if((overflow = (y + blockHeight) + 5 - ((screenHeight - lineSpacing) - 6)) > 0)
                y -= overflow;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int n = 0; n < lines.length; n++)
            {
                String line = lines[n];
                drawText(graphics, line, 0, y, 1, 16, 1, screenWidth - measureText(line, 1, false));
                y += step;
            }

            // The choice line "301 - 501" is centred one step below the text. On blinking frames
            // the chosen number is drawn again with selector 20 at the same centring offset. For
            // 501 the x adds the width of "301 - " plus 1 for the tracking gap that measureText
            // leaves out after the last character.
            int valueY = y + step;
            String choices = Integer.toString(301) + " - " + Integer.toString(501);
            drawText(graphics, choices, 0, valueY, 1, 16, 1, screenWidth - measureText(choices, 1, false));
            // blink the selected start score
            if((frameCounter & 7) > 3)
                if(selectedIndex == 0)
                    drawText(graphics, Integer.toString(301), 0, valueY, 1, 20, 1, screenWidth - measureText(choices, 1, false));
                else
                    drawText(graphics, Integer.toString(501), 1 + measureText(Integer.toString(301) + " - ", 1, false), valueY, 1, 20, 1, screenWidth - measureText(choices, 1, false));
        } else
        if(state == 9)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(scoreImage, screenWidth - scoreImage.getWidth() >> 1, screenHeight - scoreImage.getHeight() >> 1, 20);
            int step = lineSpacing + 4;
            int blockHeight = lines.length * step;
            int y;
            if((y = (screenHeight - step >> 1) - lineSpacing) < 5)
                y = 5;
            int overflow;
            if((overflow = (y + blockHeight) + 5 - ((screenHeight - lineSpacing) - 6)) > 0)
                y -= overflow;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int n = 0; n < lines.length; n++)
            {
                String line = lines[n];
                drawText(graphics, line, 0, y, 1, 16, 1, screenWidth - measureText(line, 1, false));
                y += step;
            }

        } else
        if(state == 14 || state == 15)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, screenHeight - backgroundImage.getHeight() >> 1, 20);
            // Text pages start 2 * lineSpacing + 2 down and keep the same margin at the bottom. If
            // the lines fit they are centred. Otherwise selectedIndex is the first line shown,
            // held between 0 and lines.length - fitting, and markers appear when more text lies
            // above or below.
            int y = (lineSpacing << 1) + 2;
            int step = lineSpacing + 3;
            int end = lines.length;
            int blockHeight = end * step - 3;
            int available = screenHeight - (y << 1);
            int first;
            if(blockHeight > available)
            {
                // scrollable text
                if(keyUp)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int fitting = available / step;
                if(keyDown)
                {
                    selectedIndex++;
                    if(selectedIndex >= lines.length - fitting)
                        selectedIndex = lines.length - fitting;
                }
                end = fitting + selectedIndex;
                first = selectedIndex;
            } else
            {
                first = 0;
                y = screenHeight - blockHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, y - lineSpacing - 1, 0, 16, 1, screenWidth - measureText("{", 0, false));
            for(; first < end; first++)
            {
                drawText(graphics, lines[first], 0, y, 1, 16, 1, screenWidth - measureText(lines[first], 1, false));
                y += step;
            }

            if(first != lines.length)
                drawText(graphics, "}", 0, y, 0, 16, 1, screenWidth - measureText("}", 0, false));
        } else
        if(state == 12)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, screenHeight - backgroundImage.getHeight() >> 1, 20);
            String title = getText(20);
            int tracking = 1;
            int bold = 1;
            if(measureText(title, 1, true) > (screenWidth - 4))
            {
                tracking = 0;
                if(measureText(title, 0, true) > (screenWidth - 4))
                {
                    tracking = 2;
                    bold = 0;
                    if(measureText(title, 2, false) > (screenWidth - 4))
                        tracking = 1;
                }
            }
            if(bold == 1)
                drawText(graphics, title, 0, 16, tracking, 0, 1, screenWidth - measureText(title, tracking, true));
            else
                drawText(graphics, title, 0, 17, tracking, 16, 1, screenWidth - measureText(title, tracking, false));
            int rowY;
            // The row sits at 90/208 of the height, at least 40; on a 208-pixel screen that is 90.
            if((rowY = (90 * screenHeight) / 208) < 40)
                rowY = 40;
            // character positions in 24.8 fixed point
            int charX = 10240;
            // The five positions run from x = 40 to screenWidth - 40 in four equal steps; on a
            // 176-pixel screen they are 40, 64, 88, 112 and 136.
            int charStep = ((screenWidth - 80) << 8) / 4;
            for(int n = 0; n < 5; n++)
            {
                char c = nameBuffer.charAt(n);
                int x = charX >> 8;
                if(n == selectedIndex)
                {
                    drawText(graphics, "{", (x - (measureText("{", 0, false) >> 1)) + 1, rowY - 7, 0, 16, 0, 0);
                    drawText(graphics, "}", (x - (measureText("}", 0, false) >> 1)) + 1, rowY + 12, 0, 16, 0, 0);
                    // The selected character is hidden on 3 of every 8 frames to make it blink.
                    if((frameCounter & 7) < 3)
                        x = -1;
                }
                // A space glyph would draw nothing, so a space is shown as a 9 by 3 black bar with
                // a yellow line inside.
                if(x != -1)
                    if(c == ' ')
                    {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(x - 4, (rowY + lineSpacing - 2), 9, 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect((x - 4) + 1, ((rowY + lineSpacing - 2) + 1), 7, 1);
                    } else
                    {
                        String letter = String.valueOf(c);
                        drawText(graphics, letter, x - (measureText(letter, 0, true) >> 1), rowY, 0, 0, 0, 0);
                    }
                charX += charStep;
            }

        } else
        if(state == 10)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, screenHeight - backgroundImage.getHeight() >> 1, 20);
            int top;
            if((top = (60 * screenHeight) / 208) < 20)
                top = 20;
            int bottom = screenHeight - 40;
            int rowHeight;
            if((rowHeight = ((boldLineSpacing + 4) * screenHeight) / 208) < boldLineSpacing + 2)
                rowHeight = boldLineSpacing + 2;
            graphics.setClip(0, 30, screenWidth, screenHeight);
            graphics.setColor(accentColor);
            int y = top + rowHeight;
            int item = 0;
            int visible = (bottom - y) / rowHeight;
            int lastShown;
            if((lastShown = selectedIndex + (visible >> 1)) >= 2)
                lastShown = 1;
            for(int rowY = y + (lastShown * rowHeight); rowY >= bottom; rowY -= rowHeight)
                item++;

            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, y - rowHeight, 0, 4, 1, screenWidth - measureText("{", 0, true));
            // The loop condition ends the loop when item reaches 1 by turning it into 2, so only
            // the sound row is drawn.
            for(; item < 2 && (item != 1 || ++item < 2); item++)
            {
                int labelId = 15;
                int valueId = -1;
                if(item == 0)
                    if(!soundEnabled)
                        valueId = 18;
                    else
                    if(musicMode == 1)
                        valueId = 16;
                    else
                        valueId = 17;
                if(item == 1)
                {
                    labelId = 19;
                    valueId = 25;
                }
                String label = getText(labelId);
                String value = "";
                if(valueId != -1)
                    value = getText(valueId);
                String text = label;
                // The reference compare works because value starts as the literal "" and keeps it
                // when valueId is -1.
                if(value != "")
                    text += " " + value;
                int split = 0;
                int tracking = 1;
                boolean bold = true;
                if(measureText(text, 1, true) > (screenWidth - 4))
                {
                    tracking = 0;
                    if(measureText(text, 0, true) > (screenWidth - 4))
                    {
                        tracking = 1;
                        bold = false;
                        // too wide: value goes to its own row
                        if(measureText(text, 1, false) > (screenWidth - 4) && value != "")
                        {
                            split = 1;
                            text = label;
                        }
                    }
                }
                int style = 0;
                if(item == selectedIndex)
                    style = 4;
                if(bold)
                {
                    drawText(graphics, text, 0, y, tracking, style, 1, screenWidth - measureText(text, tracking, bold));
                } else
                {
                    style += 16;
                    drawText(graphics, text, 0, y, tracking, style, 1, screenWidth - measureText(text, tracking, bold));
                }
                if(split == 1)
                {
                    y += rowHeight;
                    if(bold)
                    {
                        drawText(graphics, value, 0, y, tracking, style, 1, screenWidth - measureText(value, tracking, bold));
                    } else
                    {
                        drawText(graphics, value, 0, y, tracking, style, 1, screenWidth - measureText(value, tracking, bold));
                    }
                }
                if((y += rowHeight) >= bottom)
                    break;
            }

            if(++item < 2)
                drawText(graphics, "}", 0, y, 0, 4, 1, screenWidth - measureText("}", 0, true));
        } else
        if(state == 7)
        {
            // Transition screen: only the bottom bar and its 1-pixel accent line are filled here,
            // and the overlay code below adds text 11.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(barColor);
            graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
            graphics.setColor(accentColor);
            graphics.fillRect(0, (screenHeight - barHeight) - 1, screenWidth, 1);
        } else
        if(state == 16)
        {
            // Empty gallery: grey fades to the background colour down to the middle and back to
            // grey. The mark overlay goes at 5/8 of the placeholder's size from its centred
            // corner, and the placeholder is drawn over it, moved up if it would reach the bottom
            // quarter where the text goes.
            if(levelCount == 0)
            {
                int half = screenHeight >> 1;
                drawGradient(graphics, 0, half, 0x707070, backgroundColor, true);
                drawGradient(graphics, half, half, backgroundColor, 0x707070, true);
                int imageX = screenWidth - backgroundImage.getWidth() >> 1;
                int imageY = screenHeight - backgroundImage.getHeight() >> 1;
                int markX = imageX + ((backgroundImage.getWidth() * 5) >> 3);
                int markY = imageY + ((backgroundImage.getHeight() * 5) >> 3);
                graphics.drawImage(overlayImage, markX, markY, 20);
                if(imageY + backgroundImage.getHeight() >= (screenHeight - (screenHeight >> 2)))
                    imageY = (screenHeight - (screenHeight >> 2) - backgroundImage.getHeight()) >> 1;
                graphics.drawImage(backgroundImage, imageX, imageY, 20);
                int y = screenHeight - (screenHeight >> 2);
                int overflow;
                // Lines start at three quarters of the height and move up by however far they
                // would pass the bottom.
                if((overflow = y + lines.length * (lineSpacing + 2) - screenHeight) > 0)
                    y -= overflow;
                for(int n = 0; n < lines.length; n++)
                {
                    String line = lines[n];
                    drawText(graphics, line, 0, y, 1, 16, 1, screenWidth - measureText(line, 1, false));
                    y += lineSpacing + 2;
                }

            } else
            {
                graphics.drawImage(backgroundImage, 0, 0, 20);
                // While the left soft key is held only the level picture is drawn; paint returns
                // before the captions, the arrows and the bottom labels.
                if(keySoftLeft)
                    return;
                int step = boldLineSpacing + 2;
                // Captions are stacked so the last one ends just above the bottom labels, centred
                // with bold widths and selector 0.
                int y = (screenHeight - lineSpacing - 8) - (lines.length * step);
                for(int n = 0; n < lines.length; n++)
                {
                    String line = lines[n];
                    drawText(graphics, line, screenWidth - measureText(line, 1, true) >> 1, y, 1, 0, 0, 0);
                    y += boldLineSpacing + 2;
                }

                if(levelCount > 1)
                {
                    // left and right halves of the arrow image
                    int arrowWidth = overlayImage.getWidth() >> 1;
                    int arrowHeight = overlayImage.getHeight();
                    int arrowY = screenHeight - arrowHeight >> 1;
                    graphics.setClip(2, arrowY, arrowWidth, arrowHeight);
                    graphics.drawImage(overlayImage, 2, arrowY, 20);
                    int rightX = screenWidth - 2 - arrowWidth;
                    graphics.setClip(rightX, arrowY, arrowWidth, arrowHeight);
                    // For the right arrow the image is drawn one half-width further left, so the
                    // clip shows its right half.
                    graphics.drawImage(overlayImage, rightX - arrowWidth, arrowY, 20);
                }
                int labelY = screenHeight - lineSpacing - 1 - 6;
                drawText(graphics, getText(27), 5, labelY, 2, 0, 0, 0);
                // With alignment 2 and x = -5 the right label ends 5 pixels from the right edge.
                drawText(graphics, getText(6), -5, labelY, 2, 0, 2, screenWidth - measureText(getText(6), 2, true));
            }
        } else
        if(state == 21)
            graphics.drawImage(backgroundImage, 0, 0, 20);
        else
        if(state == 22)
        {
            // The panel gets a filled background, its art and a white frame, at the position
            // update moves every 21 frames.
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.setColor(backgroundColor);
            graphics.fillRect(panelX, panelY, overlayImage.getWidth(), overlayImage.getHeight());
            graphics.drawImage(overlayImage, panelX, panelY, 20);
            graphics.setColor(0xffffff);
            graphics.drawRect(panelX, panelY, overlayImage.getWidth(), overlayImage.getHeight());
            // Same text layout as pages 14 and 15, but with a top margin of lineSpacing + 2.
            int y = lineSpacing + 2;
            int step = lineSpacing + 3;
            int end = lines.length;
            int blockHeight = end * step - 3;
            int available = screenHeight - (y << 1);
            int first;
            if(blockHeight > available)
            {
                if(keyUp)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int fitting = available / step;
                if(keyDown)
                {
                    selectedIndex++;
                    if(selectedIndex >= lines.length - fitting)
                        selectedIndex = lines.length - fitting;
                }
                end = fitting + selectedIndex;
                first = selectedIndex;
            } else
            {
                first = 0;
                y = screenHeight - blockHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, y - lineSpacing - 1, 0, 16, 1, screenWidth - measureText("{", 0, false));
            for(; first < end; first++)
            {
                drawText(graphics, lines[first], 0, y, 1, 16, 1, screenWidth - measureText(lines[first], 1, false));
                y += step;
            }

            if(first != lines.length)
                drawText(graphics, "}", 0, y, 0, 16, 1, screenWidth - measureText("}", 0, false));
        }
        if(showOverlayText)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Side labels sit lineSpacing + 9 pixels above the bottom, one lower when the left
            // label is the same string object as text 27; the center text sits at lineSpacing + 6.
            if(centerText == "")
            {
                int y = (screenHeight - lineSpacing - 3);
                if(leftLabel == getText(27))
                    y++;
                y -= 6;
                if(leftLabel != "")
                    drawText(graphics, leftLabel, 2, y, 1, 0, 0, 0);
                // The right label is right-aligned to end 2 pixels from the edge.
                if(rightLabel != "")
                    drawText(graphics, rightLabel, -2, y, 1, 0, 2, screenWidth - measureText(rightLabel, 1, true));
            } else
            {
                int y = (screenHeight - lineSpacing - 3);
                int width = measureText(centerText, 1, true);
                drawText(graphics, centerText, screenWidth - width >> 1, y - 3, 1, 0,
                    0, 0);
            }
        }
    }

    /**
     * Each method compares one of these fields with the GuardTable.keys entry of the same index.
     * When they differ it returns at once, with null or 0 where a value is expected.
     */
    public static int guardKey0 = 43561;
    public static int guardKey1 = 46693;
    public static int guardKey2 = 20527;
    public static int guardKey3 = 26628;
    public static int guardKey4 = 52229;
    public static int guardKey5 = 46520;
    public static int guardKey6 = 24651;
    public static int guardKey7 = 56484;
}
