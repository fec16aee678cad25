/*
 * Draws every full-screen view of the game (startup logos and title, save slots, volume settings,
 * tabbed text pages, location banner, opening animation, map with optional debug overlay, pause
 * menu, dialog, defeat, battle, battle item grid and shop) from the state held on the shared
 * canvas object. Each paint method reads fields of `game`, lays out boxes in the scratch fields
 * `boxX`/`boxY`/`boxW`/`boxH`/`step`, and draws through helpers inherited from the superclass such
 * as `drawPanel`, `drawRoundedBox`, `drawShadowBox` and the frame sets `hud`, `battleHud` and
 * `skillNames`. Several methods also advance animation state while drawing (scroll offsets, strip
 * positions, the logo timestamp, the cached portrait), so calling one twice in a frame moves that
 * state twice. The scratch fields keep whatever the last method left in them, so each method sets
 * every value it reads before using it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Inherits `game`, `screenWidth`, `screenHeight`, `lineHeight`, `font`, `palette` and the drawing
 * helpers, none of which are declared here.
 */
public final class ScreenRenderer extends FightHud {
    // 布局计算用临时变量
    int boxX, boxY, boxW, boxH, step;

    /**
     * Passes the canvas to the superclass; every paint method below reaches game state through the
     * inherited `game` reference.
     */
    public ScreenRenderer(GameCanvas game) {
        super(game);
    }

    /**
     * Picks one startup screen by testing flags in a fixed priority order (firstLogo,
     * companyPhase, introPhase, coverShown, titleMenu); only the first flag that is set draws, and
     * when none is set nothing is painted.
     */
    public final void paintTitle(Graphics graphics) {
        // Records the start time once: after the first call `logoSequence` is true, so later
        // frames leave `lastTime` untouched.
        if (!game.logoSequence) {
            game.lastTime = System.currentTimeMillis();
            game.logoSequence = true;
        }
        if (game.firstLogo) {
            // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen; a null image
            // leaves a plain white screen rather than failing.
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (game.firstLogoImage != null) {
                graphics.drawImage(game.firstLogoImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if (game.companyPhase) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (game.splashImage != null) {
                graphics.drawImage(game.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if (game.introPhase) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (game.introImage != null) {
                graphics.drawImage(game.introImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if (game.coverShown) {
            // Cover screen: frame 77 sits centred 27 px above the bottom edge, with frames 75 and
            // 76 pinned to the bottom-left and bottom-right corners.
            drawCover(graphics);
            game.hud.drawFrame(graphics, screenWidth >> 1, screenHeight - 27, 77);
            // Resets the canvas clip span to the full width; these are fields on `game`, not a
            // Graphics clip, so other code reads them.
            game.clipX = 0;
            game.clipWidth = screenWidth;
            game.hud.drawFrame(graphics, 1, screenHeight - 1, 75);
            game.hud.drawFrame(graphics, screenWidth - 1, screenHeight - 1, 76);
        }
        else if (game.titleMenu) {
            // Exit confirmation on black: anchor 36 (LEFT|BOTTOM) and anchor 40 (RIGHT|BOTTOM)
            // place the two answer labels in the bottom corners.
            if (game.exitPrompt) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u662f", 4, screenHeight - 4, 36);
                graphics.drawString("\u5426", screenWidth - 4, screenHeight - 4, 40);
                // Shift binds looser than subtraction, so the y is (screenHeight - lineHeight) /
                // 2; with anchor 17 (HCENTER|TOP) the question is vertically centred, e.g. height
                // 320 and line height 16 give y 152.
                graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uFF1F", screenWidth >> 1, screenHeight - lineHeight >> 1, 17);
            } else {
                drawCover(graphics);
                // While the menu is closing, the frame for `closingItem` stays on screen instead
                // of the current `titleItem`; both must be valid indexes into `titleItemFrames`.
                if (game.menuClosing) {
                    game.hud.drawFrame(graphics, screenWidth >> 1, screenHeight - 27, game.titleItemFrames[game.closingItem]);
                } else {
                    game.hud.drawFrame(graphics, screenWidth >> 1, screenHeight - 27, game.titleItemFrames[game.titleItem]);
                }
                game.clipX = 0;
                game.clipWidth = screenWidth;
            }
        }
    }

    /**
     * Save-slot screen: two corner buttons, a content panel, and three slot boxes stacked 63 px
     * apart, with the box at `slotCursor` highlighted.
     */
    public final void paintSlots(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxW = 34;
        boxH = 35;
        // The two buttons are 34×24 and sit 37 px above the bottom; the content panel runs from y
        // 35 down to 35 px above the bottom.
        drawRoundedBox(graphics, 14, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        drawRoundedBox(graphics, 6, boxH, screenWidth - 12, screenHeight - boxH * 2, 20885, 7330547);
        // The left button's icon depends on the slot mode: frame 82 when `slotMode` is 0, frame 81
        // for any other value.
        if (game.slotMode == 0) {
            game.hud.drawFrame(graphics, 16, screenHeight - 15, 82);
        } else {
            game.hud.drawFrame(graphics, 16, screenHeight - 15, 81);
        }
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        game.hud.drawFrame(graphics, screenWidth >> 1, 8 + (boxH - 8) / 2, 12);
        boxW = screenWidth - 54;
        boxX = (screenWidth - boxW) / 2;
        boxH = 44;
        step = 63;
        // Centres the three boxes: their total height is 2*step + boxH = 170, so a 320 px screen
        // gives 160 - 85 = 75.
        boxY = screenHeight / 2 - (3 * step - (step - boxH)) / 2;
        // Keeps the bottom of the third box above the 27 px button strip; on a 208 px screen boxY
        // would be 19, the bottom 189 exceeds 181, so boxY becomes 181 - 170 = 11.
        if (boxY + 2 * step + boxH > screenHeight - 27) {
            boxY = screenHeight - 27 - 2 * step - boxH;
        }
        for (int i = 0; i < 3; i++) {
            if (i == game.slotCursor) {
                drawShadowBox(graphics, boxX - 10, boxY + i * step, boxW + 20, boxH, 1017513, 549752);
            } else {
                drawShadowBox(graphics, boxX - 10, boxY + i * step, boxW + 20, boxH, 0x51B8D0, 549752);
            }
            // The first text line is always outlined text; the second is outlined text when
            // `slotFilled[i]` is 0 and otherwise goes through `drawDigitRow`, 5 px further right.
            XConnection.drawOutlinedString(graphics, game.slotTexts[i][0], 0xFFFFFF, 0, boxX + 5, boxY + i * step + 5, 0, 1);
            if (game.slotFilled[i] == 0) {
                XConnection.drawOutlinedString(graphics, game.slotTexts[i][1], 0xFFFFFF, 0, boxX + 5, boxY + i * step + 5 + lineHeight, 0, 1);
            } else {
                drawDigitRow(graphics, game.slotTexts[i][1], boxX + 10, boxY + i * step + 5 + lineHeight);
            }
        }
    }

    /**
     * Volume screen: a centred box containing a bar graph of `game.volume`, its value as digits,
     * and frames 78 and 79 on either side below.
     */
    public final void paintSettings(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxW = 34;
        boxH = 35;
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        drawRoundedBox(graphics, 6, boxH, screenWidth - 12, screenHeight - boxH * 2, 20885, 7330547);
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        game.hud.drawFrame(graphics, screenWidth >> 1, 8 + (boxH - 8) / 2, 13);
        boxH = 60;
        // Parsed as (screenHeight - boxH) >> 1, which centres the 60 px box vertically.
        boxY = screenHeight - boxH >> 1;
        boxW = screenWidth - 128;
        drawShadowBox(graphics, screenWidth - boxW >> 1, boxY, boxW, boxH, 1017513, 549752);
        // The inner bar area drops 8 px per side and is then truncated to a multiple of 20 px; a
        // 240 px screen gives boxW 112, then 96 / 20 * 20 = 80.
        boxW = (boxW - 16) / 20 * 20;
        // Ten pixels shorter and re-centred, so the bars sit 5 px inside the outer box top and
        // bottom.
        boxH -= 10;
        boxY = screenHeight - boxH >> 1;
        drawNoiseBars(graphics, screenWidth - boxW >> 1, boxY, boxW, boxH, game.volume);
        game.hud.drawFrame(graphics, (screenWidth >> 1) + 8, boxY + boxH + 20, 63);
        // The displayed number is volume / 5 with integer truncation, so a volume of 47 shows 9.
        drawBitmapText(graphics, "" + game.volume / 5, (screenWidth >> 1) + 10, boxY + boxH + 24, 6);
        game.hud.drawFrame(graphics, screenWidth / 2 - 28, boxY + boxH + 27, 78);
        game.hud.drawFrame(graphics, screenWidth / 2 + 28, boxY + boxH + 27, 79);
    }

    /**
     * Tab screen: `pages` holds one text layout per tab and `tabFrames` the tab icons, and
     * `game.tabIndex` picks the page, so it must be a valid index into `pages`.
     */
    public final void paintTabs(Graphics graphics, TextLayout[] pages, int[] tabFrames) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxW = 34;
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - 35 - 2, boxW, 24, 20885, 1017513);
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        // In state 4 all tabs are drawn 40 px wide with the selected one in the panel colour; in
        // any other state a single 84 px tab shows only the first icon.
        if (game.state == 4) {
            step = 40;
        } else {
            step = 84;
        }
        // Centres the row of tabs: a 240 px screen with four 40 px tabs gives (240 - 160) >> 1 =
        // 40.
        boxX = screenWidth - step * tabFrames.length >> 1;
        if (game.state == 4) {
            for (int i = 0; i < tabFrames.length; i++) {
                if (i == game.tabIndex) {
                    drawRoundedBox(graphics, boxX + i * step, 13, step - 2, 35, 20885, 7330547);
                } else {
                    drawRoundedBox(graphics, boxX + i * step, 13, step - 2, 35, 20885, 1017513);
                }
                game.hud.drawFrame(graphics, boxX + step / 2 - 1 + i * step, 18, tabFrames[i]);
            }
        } else {
            drawRoundedBox(graphics, boxX, 13, step - 2, 35, 20885, 7330547);
            game.hud.drawFrame(graphics, boxX + step / 2 - 1, 18, tabFrames[0]);
        }
        drawRoundedBox(graphics, 6, 35, screenWidth - 12, screenHeight - 70, 20885, 7330547);
        graphics.setColor(7330547);
        // A line in the panel colour over the top edge of the content box under the selected tab
        // joins that tab to the panel; its x follows tabIndex * step.
        graphics.drawLine(boxX + game.tabIndex * step, 35, boxX + game.tabIndex * step + step - 3, 35);
        drawScrollList(graphics, pages[game.tabIndex], 0, 0, screenWidth, screenHeight);
    }

    /**
     * Location banner: the saved frame is copied back, then the bar image is revealed from the
     * left as `fadeTimer` grows toward `fadeLevel`.
     */
    public final void paintBanner(Graphics graphics) {
        graphics.drawImage(game.backBuffer, 0, 0, 0);
        // Reveal width is 166 * fadeTimer / fadeLevel, e.g. 3 of 6 shows 83 px; `fadeLevel` must
        // be non-zero for this division.
        graphics.setClip(40, 0, (166 * game.fadeTimer) / game.fadeLevel, screenHeight);
        graphics.drawImage(game.barImage, 40, 279, 0);
        // The clip is reset before the name is drawn, so the name is always shown in full; anchor
        // 0x11 (HCENTER|TOP) with y 296 - lineHeight/2 centres it on y 296.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        XConnection.drawOutlinedString(graphics, GameStrings.locationNames[game.mapId], 0xffffff, 0, 125, 296 - (lineHeight / 2), 0x11, 1);
    }

    /**
     * Opening animation, staged by `openingTimer`: a backdrop tiled twice, a bottom strip, a stage
     * picked by timer range, and then the letterbox image drawn over the top and bottom.
     */
    public final void paintOpening(Graphics graphics) {
        // boxW and boxH are the letterbox image size; the stage band runs from y boxH to
        // screenHeight - boxH.
        boxW = game.backImage.getWidth();
        boxH = game.backImage.getHeight();
        // The backdrop is drawn at bgOffset and again one image width to its right, so a
        // horizontal offset never leaves a gap.
        graphics.drawImage(game.backFrames[0], game.bgOffset, boxH, 0);
        graphics.drawImage(game.backFrames[0], game.bgOffset + boxW, boxH, 0);
        graphics.drawImage(game.backFrames[1], 0, screenHeight - boxH, 36);
        if (game.openingTimer < 10) {
            game.fillBandedRect(graphics, 0, boxH, screenWidth, screenHeight - boxH * 2, 12);
        }
        else if (game.openingTimer < 25) {
            // Between ticks 10 and 24, frame 5 shows for 3 of every 5 ticks and the banded fill
            // for the other 2, e.g. image at 10–12, fill at 13–14, image at 15–17.
            if ((game.openingTimer - 10) % 5 < 3) {
                graphics.drawImage(game.backFrames[5], 56, 56, 0);
            } else {
                game.fillBandedRect(graphics, 0, boxH, screenWidth, screenHeight - boxH * 2, 12);
            }
        }
        else if (game.openingTimer < 28) {
            game.fillBandedRect(graphics, 0, boxH, screenWidth, screenHeight - boxH * 2, 12);
        }
        else if (game.openingTimer < 30) {
            // Every later stage draws inside a 50×130 window centred horizontally at the top of
            // the band.
            graphics.setClip(screenWidth / 2 - 25, boxH, 50, 130);
            graphics.drawImage(game.backFrames[2], screenWidth >> 1, boxH, 0x11);
            graphics.drawImage(game.backFrames[6], screenWidth >> 1, screenHeight - boxH - 106, 33);
        }
        else if (game.openingTimer < 40) {
            graphics.setClip(screenWidth / 2 - 25, boxH, 50, 130);
            graphics.drawImage(game.backFrames[2], screenWidth >> 1, boxH, 0x11);
            // Frame 4 is drawn at the current slide offset before that offset is lowered, and
            // frame 3 is drawn after it, so frame 3 covers it.
            graphics.drawImage(game.backFrames[4], screenWidth >> 1, 130 + game.openingSlideY, 0x11);
            // Each paint lifts the slide by a tenth of (130 + frame 3 height), so ten paints move
            // it up by about that full distance.
            game.openingSlideY = game.openingSlideY - (130 + game.backFrames[3].getHeight()) / 10;
            graphics.drawImage(game.backFrames[3], screenWidth >> 1, boxH, 0x11);
            graphics.drawImage(game.backFrames[6], screenWidth >> 1, screenHeight - boxH - 106, 33);
        } else if (game.openingTimer < 45) {
            graphics.setClip(screenWidth / 2 - 25, boxH, 50, 130);
            graphics.drawImage(game.backFrames[2], screenWidth >> 1, boxH, 0x11);
            graphics.drawImage(game.backFrames[3], screenWidth >> 1, boxH, 0x11);
            graphics.drawImage(game.backFrames[6], screenWidth >> 1, screenHeight - boxH - 106, 33);
        } else if (game.openingTimer < 46) {
            graphics.setClip(screenWidth / 2 - 25, boxH, 50, 130);
            graphics.drawImage(game.backFrames[2], screenWidth >> 1, boxH, 0x11);
            graphics.drawImage(game.backFrames[6], screenWidth >> 1, screenHeight - boxH - 106, 33);
        } else {
            // Final stage: eight 17 px (0x11) strips of frame 7, one every 30 px, each clipped
            // separately, with the whole row scrolling left 2 px per paint through `bgX`.
            step = 30;
            int stripHeight = game.backFrames[7].getHeight();
            boxY = screenHeight - stripHeight >> 1;
            for (int i = 0; i < 8; i++) {
                graphics.setClip(game.bgX + i * step, boxY, 0x11, stripHeight);
                // Shifting strip i left by i*17 shows columns i*17 to i*17+16 of the image in it;
                // for i = 2 the clip starts at bgX+60 and the image at bgX+26, so columns 34–50
                // appear.
                graphics.drawImage(game.backFrames[7], game.bgX + i * step - i * 0x11, boxY, 0);
            }
            game.bgX -= 2;
        }
        // The full-screen clip is restored before the letterbox is drawn, so both bars overwrite
        // the stage edges whichever stage ran.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(game.backImage, 0, 0, 0);
        game.drawClippedImage(graphics, game.backImage, 0, screenHeight, 0, 0, boxW, boxH, 1);
        // Frame 90 sits in the bottom-right corner on every stage.
        game.hud.drawFrame(graphics, screenWidth - 4, screenHeight - 4, 90);
    }

    /**
     * Map screen with three overlays tried in turn (area transition, scrolling narration, paged
     * narration); when none applies, the world is drawn.
     */
    public final void paintMap(Graphics graphics) {
        // Blanks the screen to black when a choice is open, before any of the branches below draw.
        if (game.choiceOpen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // During a transition the saved frame is shown: above 2, even ticks cover it with white to
        // make a flash; at 1 or 2 a black strip carries a centred loading message; a negative
        // timer shows the saved frame alone.
        if (game.transitionTimer != 0) {
            graphics.drawImage(game.backBuffer, 0, 0, 0);
            if (game.transitionTimer > 2) {
                if (game.transitionTimer % 2 == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else if (game.transitionTimer > 0 && game.transitionTimer <= 2) {
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight / 2 - lineHeight / 2 - 2, screenWidth, lineHeight + 4);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u52a0\u8f7d\u8d44\u6e90\u4e2d\uFF0c\u8bf7\u7a0d\u5019\uFF01", screenWidth >> 1, screenHeight / 2 - lineHeight / 2, 17);
            }
        }
        else if (game.scrollingNarration) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Clips to a band starting two line gaps from the top and `narrationHeight` tall, so
            // the centred text scrolls through it as `narrationY` changes.
            graphics.setClip(0, game.lineGap * 2, screenWidth, game.narrationHeight);
            game.narrationText.drawClippedAligned(graphics, screenWidth >> 1, game.narrationY, game.lineGap, game.lineGap * 2, game.narrationHeight, 0x11);
            game.hud.drawFrame(graphics, screenWidth - 4, screenHeight - 4, 90);
        } else if (game.pagedNarration) {
            drawPanel(graphics, 0, 0, screenWidth, screenHeight);
            boxX = 15;
            boxW = screenWidth - boxX * 2;
            // The paged text area has 15 px side margins and runs from `pageTop` to 28 px above
            // the bottom.
            boxH = screenHeight - game.pageTop - 28;
            graphics.setClip(boxX, game.pageTop, boxW, boxH);
            // Text shorter than the area is centred vertically and `pageY` is ignored, e.g. 6
            // lines of 18 px on a 320 px screen start at y 106; longer text is drawn at `pageY`
            // and gains the frame 51 hint.
            if (game.narrationText.lineCount * game.lineGap < boxH) {
                boxY = screenHeight - game.narrationText.lineCount * game.lineGap >> 1;
                game.narrationText.drawClipped(graphics, 15, boxY, game.lineGap, boxY, boxH);
                game.hud.drawFrame(graphics, screenWidth - 4, screenHeight - 4, 49);
            } else {
                game.narrationText.drawClipped(graphics, 15, game.pageY, game.lineGap, game.pageTop, boxH);
                game.hud.drawFrame(graphics, screenWidth - 4, screenHeight - 4, 49);
                game.hud.drawFrame(graphics, screenWidth >> 1, screenHeight - 14, 51);
            }
        } else {
            // Draws the floor layer, then each actor in `actorOrder` at map position plus layer
            // offset, then the cover layer over them; `actorCount` must not exceed
            // `actorOrder.length`.
            game.floorLayer.paint(graphics);
            for (int i = 0; i < game.actorCount; i++) {
                game.mapActors[game.actorOrder[i]].drawSprite(graphics, game.mapActors[game.actorOrder[i]].posX + game.floorLayer.x, game.mapActors[game.actorOrder[i]].posY + game.floorLayer.y);
            }
            game.coverLayer.paint(graphics);
            // On maps 13 and 14 the first party actor is drawn again above the cover layer, so it
            // is never hidden.
            if (game.mapId == 13 || game.mapId == 14) {
                game.actors[0].drawSprite(graphics, game.actors[0].posX + game.floorLayer.x, game.actors[0].posY + game.floorLayer.y);
            }
            // When the text is finished or being rebuilt, each character of `message2` is drawn at
            // its own position from `textLayout`, which needs at least one row per character;
            // otherwise the string is drawn whole, anchored RIGHT|TOP (24) 5 px from the top-right
            // corner.
            if (game.textDone || game.textRebuild) {
                for (int i = 0; i < game.message2.length(); i++) {
                    XConnection.drawOutlinedString(graphics, "" + game.message2.substring(i, i + 1), 0xffff00, 0, game.textLayout[i][0], game.textLayout[i][1], 0, 1);
                }
            } else {
                XConnection.drawOutlinedString(graphics, game.message2, 0xffff00, 0, screenWidth - 5, 5, 24, 1);
            }
            // The statue prompt appears only while facing the statue and while column 5 of event
            // 23 is below 7.
            if (game.facingStatue && game.eventData[23][5] < 7) {
                XConnection.drawOutlinedString(graphics, "\u6309\u786E\u8BA4\u952E\u78D5\u5934", 0xffff00, 0, screenWidth >> 1, screenHeight - 2, 33, 1);
            }
            // The soft-key frames 84 and 85 show only in state 6 when autoplay is off.
            if (game.state == 6 && !game.autoPlay) {
                game.hud.drawFrame(graphics, screenWidth - 4, screenHeight - 4, 84);
                game.hud.drawFrame(graphics, 4, screenHeight - 4, 85);
            }
            // Debug overlay: trigger zones, blocked cells and doors with their direction
            if (game.showDetectBoxes) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255);
                // Each event row is used as [map, cell x, cell y, length, orientation, flag] on an
                // 8 px grid; orientation below 2 gives a horizontal strip, e.g. x 3 and length 4
                // fill x 24 to 56, 8 px tall.
                for (int i = 0; i < game.eventData.length; i++) {
                    if (game.eventData[i][0] == game.mapId) {
                        // Events whose column 5 is 0 are red; any other value is magenta.
                        if (game.eventData[i][5] == 0) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0xff00ff);
                        }
                        if (game.eventData[i][4] < 2) {
                            graphics.fillRect(game.eventData[i][1] * 8 + game.floorLayer.x, game.eventData[i][2] * 8 + game.floorLayer.y, game.eventData[i][3] * 8, 8);
                        } else {
                            graphics.fillRect(game.eventData[i][1] * 8 + game.floorLayer.x, game.eventData[i][2] * 8 + game.floorLayer.y, 8, game.eventData[i][3] * 8);
                        }
                    }
                }
                graphics.setColor(0xff0000);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Outlines each blocked cell (value 1) as an 8 px square; the column count comes
                // from row 0, so all rows are taken to be that long.
                for (int row = 0; row < game.collision.length; row++) {
                    for (int col = 0; col < game.collision[0].length; col++) {
                        graphics.setColor(0xff0000);
                        if (game.collision[row][col] == 1) {
                            graphics.drawRect(game.floorLayer.x + col * 8, game.floorLayer.y + row * 8, 8, 8);
                        }
                    }
                }
                graphics.setColor(65280);
                for (int i = 0; i < game.doorData.length; i++) {
                    graphics.setColor(65280);
                    if (game.doorData[i][0] == game.mapId) {
                        // Door boxes are length*8 by 16 px when column 9 is below 2, and 16 by
                        // length*8 otherwise.
                        if (game.doorData[i][9] < 2) {
                            graphics.drawRect(game.doorData[i][1] * 8 + game.floorLayer.x, game.doorData[i][2] * 8 + game.floorLayer.y, game.doorData[i][3] * 8, 16);
                        } else {
                            graphics.drawRect(game.doorData[i][1] * 8 + game.floorLayer.x, game.doorData[i][2] * 8 + game.floorLayer.y, 16, game.doorData[i][3] * 8);
                        }
                        graphics.setColor(0xff0000);
                        // Column 9 sets the arrow, drawn from the middle of the door span: 0 has
                        // its head at the top pointing up, 1 at the bottom pointing down, 2 at the
                        // left pointing left, and anything else at the right pointing right.
                        if (game.doorData[i][9] == 0) {
                            int arrowX = game.doorData[i][1] * 8 + game.doorData[i][3] * 4 + game.floorLayer.x;
                            int arrowY = game.doorData[i][2] * 8 + game.floorLayer.y;
                            graphics.drawLine(arrowX, arrowY, arrowX, arrowY + 16);
                            graphics.drawLine(arrowX, arrowY, arrowX - 4, arrowY + 4);
                            graphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY + 4);
                        } else if (game.doorData[i][9] == 1) {
                            int arrowX = game.doorData[i][1] * 8 + game.doorData[i][3] * 4 + game.floorLayer.x;
                            int arrowY = game.doorData[i][2] * 8 + 16 + game.floorLayer.y;
                            graphics.drawLine(arrowX, arrowY, arrowX, arrowY - 16);
                            graphics.drawLine(arrowX, arrowY, arrowX - 4, arrowY - 4);
                            graphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY - 4);
                        } else if (game.doorData[i][9] == 2) {
                            int arrowX = game.doorData[i][1] * 8 + game.floorLayer.x;
                            int arrowY = game.doorData[i][2] * 8 + game.doorData[i][3] * 4 + game.floorLayer.y;
                            graphics.drawLine(arrowX, arrowY, arrowX + 16, arrowY);
                            graphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY - 4);
                            graphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY + 4);
                        } else {
                            int arrowX = game.doorData[i][1] * 8 + 16 + game.floorLayer.x;
                            int arrowY = game.doorData[i][2] * 8 + game.doorData[i][3] * 4 + game.floorLayer.y;
                            graphics.drawLine(arrowX, arrowY, arrowX - 16, arrowY);
                            graphics.drawLine(arrowX, arrowY, arrowX - 4, arrowY - 4);
                            graphics.drawLine(arrowX, arrowY, arrowX - 4, arrowY + 4);
                        }
                    }
                }
            }
            // While paused, and not narrating or on autoplay, a hint at the top-left shows one of
            // two texts depending on whether the overlay is on.
            if (!game.scrollingNarration && !game.autoPlay && XConnection.paused) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (game.showDetectBoxes) {
                    XConnection.drawOutlinedString(graphics, "*\u952E\u9690\u85CF\u68C0\u6D4B\u6846", 0xffffff, 65280, 10, 10, 0, 1);
                } else {
                    graphics.setColor(0xff0000);
                    graphics.drawString("*\u952E\u663E\u793A\u68C0\u6D4B\u6846", 10, 10, 0);
                }
            }
            graphics.setColor(0xff0000);
            // Static flags on `GameCanvas` choose between two hint strings, drawn at a fixed point
            // with anchor 33 (HCENTER|BOTTOM).
            if (GameCanvas.showAvoidHint) {
                if (GameCanvas.avoidMonsters) {
                    graphics.drawString("\u6309#\u53F7\u5173\u95ED\u907F\u602A", 120, 315, 33);
                } else {
                    graphics.drawString("\u6309#\u53F7\u5F00\u542F\u907F\u602A", 120, 315, 33);
                }
            }
        }
    }

    /**
     * Pause menu: a row of six tabs with `menuState` selecting both the highlighted tab and the
     * content drawn below it.
     */
    public final void paintMenu(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxW = 34;
        boxH = 35;
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        step = 36;
        // Centres six 36 px tabs: (240 - 216) >> 1 = 12 on a 240 px screen; the icons are frames
        // 31 to 36.
        boxX = screenWidth - step * 6 >> 1;
        boxY = 0;
        for (int i = 0; i < 6; i++) {
            if (i == game.menuState) {
                drawRoundedBox(graphics, boxX + i * step, boxH - 22, step - 2, boxH, 20885, 7330547);
            } else {
                drawRoundedBox(graphics, boxX + i * step, boxH - 22, step - 2, boxH, 20885, 1017513);
            }
            game.hud.drawFrame(graphics, boxX + 4 + i * step, boxH - 22 + 5, 31 + i);
        }
        // Frame 19 is added on tabs 3 and 5, and frame 30 on the first three tabs once the
        // companion has joined.
        if (game.menuState == 3 || game.menuState == 5) {
            game.hud.drawFrame(graphics, boxX + 4, boxY + boxH - 2, 19);
        }
        if (game.companionJoined == 1 && game.menuState < 3) {
            game.hud.drawFrame(graphics, screenWidth >> 1, boxY + boxH - 2, 30);
        }
        drawRoundedBox(graphics, 6, boxH, screenWidth - 12, screenHeight - boxH * 2, 20885, 7330547);
        graphics.setColor(7330547);
        // A line in the panel colour over the content box top under the selected tab joins the
        // two.
        graphics.drawLine(boxX + game.menuState * step, boxH, boxX + game.menuState * step + step - 3, boxH);
        // Resets the position before the per-tab layout code below.
        boxX = 0;
        boxY = 0;
        // Status tab: portrait cards for character 0 and, when the companion has joined, character
        // 1 120 px lower; the card at `charIndex` gets the shadowed style.
        if (game.menuState == 0) {
            boxH = 60;
            boxW = 47;
            boxX = 28;
            boxY = 71;
            step = 120;
            if (game.charIndex == 0) {
                drawShadowBox(graphics, boxX, boxY, boxW, boxH, 1017513, 549752);
            } else {
                drawRoundedBox(graphics, boxX - 1, boxY - 1, boxW + 2, boxH + 2, 5355728, 9626614);
            }
            game.hud.drawFrame(graphics, boxX, boxY, 60);
            if (game.companionJoined == 1) {
                if (game.charIndex == 1) {
                    drawShadowBox(graphics, boxX, boxY + step, boxW, boxH, 1017513, 549752);
                } else {
                    drawRoundedBox(graphics, boxX - 1, boxY + step - 1, boxW + 2, boxH + 2, 5355728, 9626614);
                }
                game.hud.drawFrame(graphics, boxX, boxY + step, 61);
            }
            boxX = 107;
            boxY = 54;
            step = 25;
            // Four label rows 25 px apart at y 54, filled below with gauges for level, experience,
            // HP and power of the selected actor.
            for (int row = 0; row < 4; row++) {
                drawRoundedBox(graphics, boxX, boxY + row * step, 108, 19, 5355728, 5355728);
                game.hud.drawFrame(graphics, boxX + 7, boxY + row * step + 2, row);
            }
            Actor actor = game.actors[game.charIndex];
            drawGauge(graphics, boxX + 62, boxY + 7, 32, 16773543, 16766976, 7166976, actor.level, game.maxLevel);
            String levelText = actor.level + "";
            // Centres the level digits around boxX+43 at 7 px per glyph, e.g. "12" starts 7 px
            // left of it; the ratio strings below centre around boxX+68 at 5 px per glyph.
            drawBitmapText(graphics, levelText, boxX + 43 - levelText.length() * 7 / 2, boxY + 5, 1);
            drawGauge(graphics, boxX + 41, boxY + 7 + step * 1, 54, 11009985, 65357, 27937, actor.exp, actor.maxExp);
            String expText = actor.exp + ":" + actor.maxExp;
            drawBitmapText(graphics, expText, boxX + 68 - expText.length() * 5 / 2, boxY + step * 1, 0);
            drawGauge(graphics, boxX + 41, boxY + 7 + step * 2, 54, 16754599, 16711680, 7143424, actor.hp, actor.maxHp);
            String hpText = actor.hp + ":" + actor.maxHp;
            drawBitmapText(graphics, hpText, boxX + 68 - hpText.length() * 5 / 2, boxY + step * 2, 0);
            drawGauge(graphics, boxX + 41, boxY + 7 + step * 3, 54, 10998783, 32767, 13933, actor.power, actor.maxPower);
            String mpText = actor.power + ":" + actor.maxPower;
            drawBitmapText(graphics, mpText, boxX + 68 - mpText.length() * 5 / 2, boxY + step * 3, 0);
            // The second panel starts at y 171 with five rows 20 px apart for the combat stats.
            boxY += 117;
            step = 20;
            drawRoundedBox(graphics, boxX, boxY, 108, 103, 5355728, 5355728);
            int[] statFrames = {4, 5, 42, 43, 44};
            for (int row = 0; row < 5; row++) {
                game.hud.drawFrame(graphics, boxX + 7, boxY + row * step + 2, statFrames[row]);
            }
            drawBitmapText(graphics, actor.power + "", boxX + 65, boxY + 6, 1);
            // Attack starts from `attackMax` and, when a weapon is equipped (slot not -1), is
            // scaled by the weapon value in tenths with integer division, e.g. 80 * 12 / 10 = 96.
            int attack = actor.attackMax;
            if (game.weaponSlot[0][game.charIndex] != -1) {
                attack = attack * game.weaponSlot[1][game.charIndex] / 10;
            }
            drawBitmapText(graphics, attack + "", boxX + 65, boxY + 6 + step * 1, 2);
            // Defence adds column 1 of the equipped armour's item stats to the base armour.
            int defense = actor.armor;
            if (game.armorSlot[game.charIndex] != -1) {
                defense += game.itemStats[game.armorSlot[game.charIndex]][1];
            }
            drawBitmapText(graphics, defense + "", boxX + 65, boxY + 6 + step * 2, 3);
            drawBitmapText(graphics, actor.power / 2 + ":", boxX + 65, boxY + 6 + step * 3, 4);
            drawBitmapText(graphics, actor.power / 2 + ":", boxX + 65, boxY + 6 + step * 4, 4);
        } else if (game.menuState == 1) {
            // Tab 1: the selected character's portrait and two option buttons, with the cursor
            // (frame 6) on `optionIndex` shifting 2 px on alternate frames.
            boxX = 20;
            boxY = 55;
            boxW = 47;
            boxH = 60;
            drawShadowBox(graphics, boxX, boxY, boxW, boxH, 1017513, 549752);
            game.hud.drawFrame(graphics, boxX, boxY, 20 + game.charIndex);
            boxX = 90;
            boxW = 110;
            boxH = 20;
            step = 22;
            for (int i = 0; i < 2; i++) {
                drawRoundedBox(graphics, boxX, boxY + i * step, boxW, boxH, 5355728, 9626614);
                game.hud.drawFrame(graphics, boxX + boxW / 2 - 13, boxY + i * step + boxH / 2 - 7, 9 + i);
            }
            game.hud.drawFrame(graphics, boxX + 25 + game.frameCount % 2 * 2, boxY + step * game.optionIndex + boxH / 2, 6);
            if (game.infoText != null) {
                boxY += 80;
                step = lineHeight + 2;
                boxX = 20;
                boxW = screenWidth - boxX * 2;
                boxH = screenHeight - boxY - 55;
                graphics.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
                // Scroll the text upwards when it does not fit, wrapping back to the bottom
                if (game.infoText.lineCount * step + 4 <= boxH) {
                    game.infoScrollY = boxY + 2;
                } else {
                    game.infoScrollY -= 2;
                    // When the top of the text has moved above the box by its full height it jumps
                    // back to the bottom edge, e.g. boxY 135 with 10 lines of 18 px resets below y
                    // -45, so the text re-enters from below.
                    if (game.infoScrollY < boxY - game.infoText.lineCount * step) {
                        game.infoScrollY = boxY + boxH;
                    } else if (game.infoScrollY > boxY + boxH) {
                        game.infoScrollY = boxY + boxH;
                    }
                }
                // Clipping 2 px inside the box edges hides text as it scrolls in and out.
                graphics.setClip(0, boxY + 2, screenWidth, boxH - 4);
                game.infoText.drawClipped(graphics, boxX + 14, game.infoScrollY, step, boxY, boxH);
            }
        } else if (game.menuState == 2) {
            // Skills tab: up to three skills from `listTop`, with arrows (frames 50 and 51) when
            // more are above or below; `infoText` is read without a null check here.
            boxX = 20;
            boxY = 55;
            boxW = 47;
            boxH = 60;
            drawShadowBox(graphics, boxX, boxY, boxW, boxH, 1017513, 549752);
            game.hud.drawFrame(graphics, boxX, boxY, 20 + game.charIndex);
            boxX = 90;
            boxW = 110;
            boxH = 20;
            step = 22;
            // Stops at three rows or at the skill count, e.g. 5 skills and listTop 2 draw rows 2,
            // 3 and 4.
            for (int row = game.listTop; row < 3 + game.listTop && row < game.skillCounts[game.charIndex]; row++) {
                drawRoundedBox(graphics, boxX, boxY + (row - game.listTop) * step, boxW, boxH, 5355728, 9626614);
                game.skillNames.drawFrame(graphics, boxX + boxW / 2, boxY + (row - game.listTop) * step + boxH / 2, game.skillIds[game.charIndex][row]);
            }
            game.hud.drawFrame(graphics, boxX + 25 + game.frameCount % 2 * 2, boxY + step * (game.skillCursor - game.listTop) + boxH / 2, 6);
            if (game.listTop > 0) {
                game.hud.drawFrame(graphics, boxX + boxW / 2, boxY - 8, 50);
            }
            if (game.listTop + 3 < game.skillCounts[game.charIndex]) {
                game.hud.drawFrame(graphics, boxX + boxW / 2, boxY + step * 2 + boxH + 8, 51);
            }
            boxY += 80;
            step = lineHeight + 2;
            boxX = 20;
            boxW = screenWidth - boxX * 2;
            boxH = screenHeight - boxY - 55;
            graphics.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
            if (game.infoText.lineCount * step + 4 <= boxH) {
                game.infoScrollY = boxY + 2;
            } else {
                game.infoScrollY -= 2;
                if (game.infoScrollY < boxY - game.infoText.lineCount * step) {
                    game.infoScrollY = boxY + boxH;
                } else if (game.infoScrollY > boxY + boxH) {
                    game.infoScrollY = boxY + boxH;
                }
            }
            graphics.setClip(0, boxY + 2, screenWidth, boxH - 4);
            game.infoText.drawClipped(graphics, boxX + 14, game.infoScrollY, step, boxY, boxH);
        } else if (game.menuState == 3) {
            // Items tab: the money pill widens by 7 px per digit on a 60 px base, and only its top
            // 6 px is inside the clip.
            boxX = 24;
            boxY = 60;
            graphics.setColor(2984350);
            String moneyText = "" + game.money;
            boxW = 60 + moneyText.length() * 7;
            graphics.setClip(boxX - 1, boxY - 6, boxW, 6);
            graphics.fillRoundRect(boxX - 14, boxY - 6, boxW + 10, 10, 10, 10);
            drawBitmapText(graphics, moneyText, boxX + 46, boxY - 7, 6);
            game.hud.drawFrame(graphics, boxX, boxY, 62);
            boxX = 15;
            step = 20;
            // The list height is visibleRows * 20, and the description box to its right uses the
            // same height.
            boxH = step * game.visibleRows;
            boxY = 65;
            boxW = 160;
            for (int i = 0; i < game.visibleRows; i++) {
                game.hud.drawFrame(graphics, boxX + 8, boxY + i * step, 8);
            }
            if (game.ownedItems != null) {
                // Row `row` of the list shows item id `ownedItems[0][row]` and count
                // `ownedItems[1][row]`; the loop stops at `visibleRows` rows or at the end of the
                // items.
                for (int row = game.listTop; row < game.visibleRows + game.listTop && row < game.ownedItems[0].length; row++) {
                    int iconX = boxX + 8 + 1;
                    int iconY = boxY + (row - game.listTop) * step + 1;
                    drawItemIcon(graphics, iconX, iconY, game.ownedItems[0][row]);
                    drawBitmapText(graphics, ";" + game.ownedItems[1][row], iconX + 18, iconY + 10, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The cursor colour cycles through `palette` with the frame count, drawn as two
                // nested squares of 17 and 19 px.
                graphics.setColor(palette[game.frameCount % palette.length]);
                graphics.drawRect(boxX + 7, boxY - 1 + (game.itemCursor - game.listTop) * step, 17, 17);
                graphics.drawRect(boxX + 7 - 1, boxY - 1 + (game.itemCursor - game.listTop) * step - 1, 19, 19);
                if (game.listTop > 0) {
                    game.hud.drawFrame(graphics, boxX + 16, boxY - 8, 50);
                }
                if (game.listTop + game.visibleRows < game.ownedItems[0].length) {
                    game.hud.drawFrame(graphics, boxX + 16, boxY + game.visibleRows * step - 1, 51);
                }
            }
            step = lineHeight + 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawRoundedBox(graphics, boxX + 44, boxY, boxW, boxH, 5355728, 9626614);
            if (game.infoText.lineCount * step + 4 <= boxH) {
                game.infoScrollY = boxY + 2;
            } else {
                game.infoScrollY -= 2;
                if (game.infoScrollY < boxY - game.infoText.lineCount * step) {
                    game.infoScrollY = boxY + boxH;
                } else if (game.infoScrollY > boxY + boxH) {
                    game.infoScrollY = boxY + boxH;
                }
            }
            graphics.setClip(0, boxY + 2, screenWidth, boxH - 4);
            game.infoText.drawClipped(graphics, boxX + 48, game.infoScrollY, step, boxY, boxH);
            // Pick which of the two party members receives the item
            if (game.targetPickOpen && game.companionJoined == 1) {
                // The popup holds two rows, `lineHeight + 4` apart, in a 76 px box centred on
                // screen; names start at its middle with anchor 0, and the cursor sits just left
                // of them, bobbing leftwards.
                int rowHeight = lineHeight + 4;
                int pickHeight = rowHeight + lineHeight + 8;
                int pickY = screenHeight - pickHeight >> 1;
                int pickX = screenWidth - 76 >> 1;
                drawShadowBox(graphics, pickX, pickY, 76, pickHeight, 1017513, 549752);
                graphics.setColor(16777215);
                graphics.drawString("\u9f99\u5251\u9e23", pickX + 38, pickY + 4, 0);
                graphics.drawString("\u6728\u4fee\u7f57", pickX + 38, pickY + 4 + rowHeight, 0);
                game.hud.drawFrame(graphics, pickX + 36 - game.frameCount % 2 * 2, pickY + 12 + game.targetCursor * rowHeight, 6);
            }
        } else if (game.menuState == 4) {
            // Help tab: a panel inset 10 px at the sides and 60 px at top and bottom, with the
            // help list scrolled in the band from y 25 to 25 px above the bottom.
            boxX = 10;
            boxY = 60;
            drawRoundedBox(graphics, boxX, boxY, screenWidth - boxX * 2, screenHeight - boxY * 2, 5355728, 9626614);
            if (game.helpText != null) {
                drawScrollList(graphics, game.helpText, 0, 25, screenWidth, screenHeight - 50);
            }
        } else if (game.menuState == 5) {
            // System tab: the block height is n*30 - 10, because the last gap is not counted, so
            // three options on a 320 px screen start at (320 - 90 - 10) >> 1 = 110.
            step = 30;
            boxH = 20;
            boxW = 160;
            boxY = screenHeight - game.systemOptions.length * step - (step - boxH) >> 1;
            for (int i = 0; i < game.systemOptions.length; i++) {
                drawShadowBox(graphics, screenWidth - boxW >> 1, boxY + i * step, boxW, boxH, 5355728, 2984350);
                game.hud.drawFrame(graphics, screenWidth >> 1, boxY + step * i + boxH / 2, game.systemOptions[i]);
            }
            // Cursors 6 and 7 sit 50 px either side of the centre and move in opposite directions
            // on alternate frames.
            game.hud.drawFrame(graphics, screenWidth / 2 - 50 + game.frameCount % 2 * 2, boxY + step * game.systemCursor + boxH / 2, 6);
            game.hud.drawFrame(graphics, screenWidth / 2 + 50 - game.frameCount % 2 * 2, boxY + step * game.systemCursor + boxH / 2, 7);
        }
    }

    /**
     * Dialog box: `speakerCodes` gives a speaker letter and an expression letter per line, names
     * are indexed by letter minus 97 (so 'a' is 0), and the portrait is cached under the
     * two-letter key.
     */
    public final void paintDialog(Graphics graphics) {
        step = game.dialogLineHeight;
        boxH = game.dialogBoxHeight + 6;
        boxY = screenHeight - boxH;
        char speaker = game.speakerCodes[0][game.dialogIndex];
        char expression = game.speakerCodes[1][game.dialogIndex];
        int nameHalfWidth = font.stringWidth(GameStrings.characterNames[speaker - 97]) / 2 + 4;
        // The portrait loads only when the speaker/expression pair changes; if the load throws,
        // the previous image stays while `headKey` already holds the new pair, so no retry
        // happens.
        if (!game.headKey.equals("" + speaker + expression)) {
            game.headKey = "" + speaker + expression;
            if (expression == 'z') {
                game.headImage = XConnection.loadImage("head/zz");
            } else {
                try {
                    game.headImage = XConnection.loadImage("head/" + game.headKey);
                } catch (Exception ignored) {}
            }
        }
        // The half-width grows to half the portrait width so the portrait is not pushed past the
        // screen edge.
        if (game.headImage != null && nameHalfWidth < game.headImage.getWidth() / 2) {
            nameHalfWidth = game.headImage.getWidth() / 2;
        }
        // Speaker 'a' stands on the left, everyone else on the right
        int textX = -game.dialogSlide;
        // For other speakers the panel offset is -dialogSlide and the portrait sits nameHalfWidth
        // in from the right edge; on a 240 px screen with half-width 30 and no slide the head is
        // at x 210, or at x 30 for 'a'.
        int headX = textX + screenWidth - nameHalfWidth;
        if (speaker == 'a') {
            textX = game.dialogSlide;
            headX = textX + nameHalfWidth;
        }
        if (game.headImage != null) {
            // Anchor 33 (HCENTER|BOTTOM) stands the portrait and name on the top edge of the
            // panel.
            graphics.drawImage(game.headImage, headX, boxY, 33);
        }
        XConnection.drawOutlinedString(graphics, GameStrings.characterNames[speaker - 97], 16777215, 0, headX, boxY, 33, 1);
        drawPanel(graphics, textX, boxY, screenWidth, boxH);
        // Clips to `lineCount` lines starting 6 px below the panel top, so only the current lines
        // show.
        graphics.setClip(0, boxY + 6, screenWidth, game.dialogLineHeight * game.lineCount);
        game.dialogPages[game.dialogIndex].drawClipped(graphics, textX + 15, boxY + game.dialogTextY, step, boxY, boxH);
        // In mode 5, before a choice is made, three labels split `choiceWidth` into thirds; a 176
        // px screen uses 136 px from x 30 (labels at 30, 75, 120), others 176 px from x 40 (40,
        // 98, 157).
        if (game.dialogMode == 5 && !game.choiceMade) {
            int choiceWidth = 176;
            int choiceLeft = 40;
            if (screenWidth == 176) {
                choiceLeft = 30;
                choiceWidth = 136;
            }
            for (int i = 0; i < 3; i++) {
                graphics.drawString(game.choiceLabels[i], i * choiceWidth / 3 + choiceLeft + textX, boxY + game.dialogTextY + step, 0);
            }
            game.hud.drawFrame(graphics, game.choiceIndex * choiceWidth / 3 + choiceLeft - 5 + textX + game.frameCount % 2, boxY + game.dialogTextY + step + 8, 6);
        }
    }

    /**
     * Shows a black screen with one line of white text centred near the top.
     */
    public final void paintDefeat(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("\u6218\u6597\u5931\u8d25", screenWidth / 2, 20, 17);
    }

    /**
     * Battle screen in layers: background, units in `drawOrder`, the damage number, a
     * phase-specific menu or cursor, then the enemy bar on top and the party bar at the bottom,
     * all offset by the shake.
     */
    public final void paintBattle(Graphics graphics) {
        // While shaking, the screen is cleared first so edges uncovered by the offset background
        // show black.
        if (game.shakeX != 0 || game.shakeY != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.drawImage(game.battleBackground, game.shakeX, 50 + game.shakeY, 0);
        for (int i = 0; i < game.drawOrder.length; i++) {
            game.units[game.drawOrder[i]].paint(graphics);
            // The damage number is drawn straight after the target unit, so units later in
            // `drawOrder` can overlap it.
            if (game.damageShown != 0 && game.drawOrder[i] == game.targetIndex) {
                drawBitmapText(graphics, "-" + game.damageShown, game.damageX, game.damageY, 2);
            }
        }
        if (game.battlePhase == 1) {
            if (!game.commandHidden) {
                step = 20;
                boxW = 90;
                boxX = screenWidth - boxW >> 1;
                // Phase 1 command box is commandCount*20 + 20 tall and centred, and rows begin at
                // boxY + 10 + 3 + 7 = boxY + 20 because (20 - 13) / 2 truncates to 3.
                boxH = game.commandCount * step + 20;
                boxY = screenHeight - boxH >> 1;
                XConnection.drawOutlinedString(graphics, "[ " + GameStrings.characterNames[game.activeUnit] + " ]\u884c\u52a8\u4e2d",
                        16776960, 0, screenWidth >> 1, boxY - lineHeight, 17, 1);
                drawShadedBox(graphics, boxX, boxY, boxW, boxH);
                boxY += 10 + (step - 13) / 2 + 7;
                for (int i = 0; i < game.commandCount; i++) {
                    game.battleHud.drawFrame(graphics, screenWidth >> 1, boxY + i * step, i);
                }
                game.battleHud.drawFrame(graphics, screenWidth / 2 - 20 - game.frameCount % 2, boxY + game.commandCursor * step, 5);
            }
        } else if (game.battlePhase == 2) {
            step = 20;
            boxW = 110;
            boxX = screenWidth - boxW >> 1;
            // Phase 2 skill box holds one 20 px row per skill plus 37 px, with frames 6 and 7 in
            // its bottom corners and its rows clipped 3 px inside the border.
            boxH = game.skillCounts[game.activeUnit] * step + 10 + 27;
            boxY = screenHeight - boxH >> 1;
            drawShadedBox(graphics, boxX, boxY, boxW, boxH);
            graphics.setClip(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
            for (int i = 0; i < game.skillCounts[game.activeUnit]; i++) {
                game.skillNames.drawFrame(graphics, screenWidth / 2, boxY + 15 + i * step, game.skillIds[game.activeUnit][i]);
            }
            game.battleHud.drawFrame(graphics, boxX + 4, boxY + boxH - 4, 6);
            game.battleHud.drawFrame(graphics, boxX + boxW - 4, boxY + boxH - 4, 7);
            game.battleHud.drawFrame(graphics, screenWidth / 2 - 26 - game.frameCount % 2, boxY + 16 + game.battleSkillCursor * step, 5);
        } else if (game.battlePhase == 3) {
            // Phase 3 marks the enemy target with frame 10 to its right, and phase 4 marks an ally
            // with frame 5 to its left; both bob 2 px.
            game.battleHud.drawFrame(graphics, game.units[game.targetIndex].posX + game.units[game.targetIndex].bodyWidth - game.frameCount % 2 * 2,
                    game.units[game.targetIndex].posY - game.units[game.targetIndex].labelOffset / 2, 10);
        } else if (game.battlePhase == 4) {
            game.battleHud.drawFrame(graphics, game.units[game.allyIndex].posX - game.units[game.allyIndex].bodyWidth - game.frameCount % 2 * 2,
                    game.units[game.allyIndex].posY - game.units[game.allyIndex].labelOffset / 2, 5);
        }
        // Enemy bar along the top; enemies follow the allies in the unit list
        graphics.setColor(0);
        graphics.fillRect(game.shakeX, game.shakeY, screenWidth, 50);
        drawPanel(graphics, game.shakeX, game.shakeY + 1, screenWidth, 48);
        // Enemies are the units after the allies, and each gets (screenWidth - 12) / enemyCount
        // px; `enemyCount` must be non-zero.
        step = (screenWidth - 12) / game.enemyCount;
        for (int i = 0; i < game.enemyCount; i++) {
            boxX = 6 + step * i + game.shakeX;
            // A lone enemy gets a 48 px portrait box, otherwise 36 px, with the image centred and
            // shifted by column 6 of its fighter type.
            boxW = game.enemyCount == 1 ? 48 : 36;
            graphics.setClip(boxX, 6 + game.shakeY, boxW, 36);
            graphics.drawImage(game.portraits[game.units[game.allyCount + i].type], boxX + boxW / 2,
                    24 + game.shakeY + game.fighterTypes[game.units[game.allyCount + i].type][6], 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawRect(boxX, 6 + game.shakeY, boxW, 36);
            boxW = 60;
            // Bars are 60 px: when a slot leaves under 38 px beside them they are right-aligned 2
            // px inside the slot, e.g. 240 px and 3 enemies give step 76 and x 20 for the first; a
            // lone enemy uses x 60; otherwise 44 px into the slot.
            if (step - boxW < 38) {
                boxX = 6 + step * (i + 1) - 2 - boxW;
            } else if (game.enemyCount == 1) {
                boxX = 60;
            } else {
                boxX = 44 + step * i;
            }
            boxX += game.shakeX;
            drawHpBar(graphics, boxX, 21 + game.shakeY, boxW, 16777215, 16751001, 16711680,
                    game.units[game.allyCount + i].hp, game.units[game.allyCount + i].maxHp, 2);
            // The energy bar always measures against 500.
            drawHpBar(graphics, boxX, 30 + game.shakeY, boxW, 13434828, 6750054, 65280,
                    game.units[game.allyCount + i].energy, 500, -1);
        }
        // Party bar along the bottom
        graphics.setColor(0);
        graphics.fillRect(game.shakeX, screenHeight - 50 + game.shakeY, screenWidth, 50);
        // The party panel stops 45 px short of the right edge, and the battle HUD is painted
        // anchored at the bottom-right corner.
        drawPanel(graphics, game.shakeX, screenHeight - 48 + game.shakeY, screenWidth - 45, 48);
        game.battleHud.paint(graphics, screenWidth + game.shakeX, screenHeight + game.shakeY);
        // Each ally gets (screenWidth - 48) / allyCount px, with a 48×36 portrait box.
        step = (screenWidth - 48) / game.allyCount;
        for (int i = 0; i < game.allyCount; i++) {
            boxX = 6 + step * i + game.shakeX;
            graphics.setClip(boxX, screenHeight - 42 + game.shakeY, 48, 36);
            graphics.drawImage(game.portraits[game.units[i].type], boxX + 24,
                    screenHeight - 27 + game.shakeY + game.fighterTypes[game.units[i].type][6], 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawRect(boxX, screenHeight - 42 + game.shakeY, 48, 36);
            // A lone ally gets 60 px bars at x 60; otherwise 50 px bars at x 45, with energy, HP
            // and MP stacked at 38, 23 and 11 px above the bottom.
            if (game.allyCount == 1) {
                boxX = 60;
                boxW = 60;
            } else {
                boxX = 45;
                boxW = 50;
            }
            boxX += step * i + game.shakeX;
            drawHpBar(graphics, boxX, screenHeight - 38 + game.shakeY, boxW, 13434828, 6750054, 65280, game.units[i].energy, 500, -1);
            drawHpBar(graphics, boxX, screenHeight - 23 + game.shakeY, boxW, 16777215, 16751001, 16711680, game.units[i].hp, game.units[i].maxHp, 2);
            drawHpBar(graphics, boxX, screenHeight - 11 + game.shakeY, boxW, 13434879, 6737151, 26316, game.units[i].mp, game.units[i].maxMp, 3);
        }
    }

    /**
     * Battle item grid: 10 columns by 4 rows of 18 px cells, centred, with item i at column i % 10
     * and row i / 10 (e.g. item 23 at column 3, row 2), and a scrolling description box below.
     */
    public final void paintBattleItems(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxX = 10;
        boxW = 34;
        boxH = 35;
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        drawRoundedBox(graphics, 6, boxH, screenWidth - 12, screenHeight - boxH * 2, 20885, 7330547);
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        game.battleHud.drawFrame(graphics, boxX + 10, boxH - 17, 8);
        step = 18;
        boxX = screenWidth - step * 10 >> 1;
        boxY = boxH + 15;
        boxW = screenWidth;
        boxH = screenHeight;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                game.hud.drawFrame(graphics, boxX + col * step, boxY + row * step, 8);
            }
        }
        if (game.ownedItems != null) {
            for (int i = 0; i < game.ownedItems[0].length; i++) {
                drawItemIcon(graphics, boxX + i % 10 * step + 1, boxY + i / 10 * step + 1, game.ownedItems[0][i]);
            }
            for (int i = 0; i < game.ownedItems[0].length; i++) {
                String countText = ";" + game.ownedItems[1][i];
                // Counts are right-aligned in their cell at 5 px per glyph: x = cell + 18 -
                // length*5.
                drawBitmapText(graphics, countText, boxX + i % 10 * step + 18 - countText.length() * 5, boxY + 12 + i / 10 * step, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(palette[game.frameCount % palette.length]);
            // The cursor uses the same index-to-cell mapping as the icons; when `ownedItems` is
            // null no icons or cursor are drawn, but the description still needs `infoText`.
            graphics.drawRect(boxX + game.gridCursor % 10 * step, boxY + game.gridCursor / 10 * step, 15, 15);
            graphics.drawRect(boxX + game.gridCursor % 10 * step - 1, boxY + game.gridCursor / 10 * step - 1, 17, 17);
        }
        step = lineHeight + 2;
        // The description box starts three line steps plus 31 px below y 50, e.g. 135 with 18 px
        // lines, and keeps the grid's side margins.
        boxY += step * 3 + 16 + 15;
        boxW = screenWidth - boxX * 2;
        boxH = screenHeight - boxY - 35 - 10;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawRoundedBox(graphics, boxX, boxY, boxW, boxH, 5355728, 9626614);
        if (game.infoText.lineCount * step + 4 <= boxH) {
            game.infoScrollY = boxY + 2;
        } else {
            game.infoScrollY -= 2;
            if (game.infoScrollY < boxY - game.infoText.lineCount * step) {
                game.infoScrollY = boxY + boxH;
            } else if (game.infoScrollY > boxY + boxH) {
                game.infoScrollY = boxY + boxH;
            }
        }
        graphics.setClip(0, boxY + 2, screenWidth, boxH - 4);
        game.infoText.drawClipped(graphics, boxX + 4, game.infoScrollY, step, boxY, boxH);
    }

    /**
     * Shop grid: the same 10×4 layout as the battle item grid, with a header that depends on
     * buying or selling and on `shopType`.
     */
    public final void paintShop(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        boxX = 10;
        boxW = 34;
        boxH = 35;
        drawRoundedBox(graphics, screenWidth - 8 - boxW, screenHeight - boxH - 2, boxW, 24, 20885, 1017513);
        drawRoundedBox(graphics, 6, boxH, screenWidth - 12, screenHeight - boxH * 2, 20885, 7330547);
        game.hud.drawFrame(graphics, screenWidth - 11, screenHeight - 15, 16);
        graphics.setColor(0);
        // Choice 0 buys: shop type 11 shows frame 9 and the money, other types a text header; any
        // other choice uses the selling header.
        if (game.choiceIndex == 0) {
            if (game.shopType == 11) {
                game.battleHud.drawFrame(graphics, boxX + 10, boxH - 17, 9);
                XConnection.drawOutlinedString(graphics, "\u91d1\u94b1:" + game.money, 16776960, 0,
                        boxX + 75, boxH, 36, 1);
            } else {
                XConnection.drawOutlinedString(graphics,
                        "[ \u8d2d\u4e70\u7269\u54c1 ]      \u62e5\u6709\u91d1\u94b1:" + game.money, 16776960, 0, boxX, boxH, 36, 1);
            }
        } else {
            XConnection.drawOutlinedString(graphics,
                    "[ \u5356\u51fa\u7269\u54c1 ]      \u62e5\u6709\u91d1\u94b1:" + game.money, 16776960, 0, boxX, boxH, 36, 1);
        }
        step = 18;
        boxX = screenWidth - step * 10 >> 1;
        boxY = boxH + 15;
        boxW = screenWidth;
        boxH = screenHeight;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                game.hud.drawFrame(graphics, boxX + col * step, boxY + row * step, 8);
            }
        }
        if (game.shopItems != null) {
            for (int i = 0; i < game.shopItems[0].length; i++) {
                drawItemIcon(graphics, boxX + i % 10 * step + 1, boxY + i / 10 * step + 1, game.shopItems[0][i]);
            }
            // Item counts appear only when selling (choice 1).
            if (game.choiceIndex == 1) {
                for (int i = 0; i < game.shopItems[0].length; i++) {
                    String countText = ";" + game.shopItems[1][i];
                    drawBitmapText(graphics, countText, boxX + i % 10 * step + 18 - countText.length() * 5, boxY + 12 + i / 10 * step, 0);
                }
            }
        }
        // Unlike the battle grid, the cursor is drawn even when `shopItems` is null.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(palette[game.frameCount % palette.length]);
        graphics.drawRect(boxX + game.gridCursor % 10 * step, boxY + game.gridCursor / 10 * step, 15, 15);
        graphics.drawRect(boxX + game.gridCursor % 10 * step - 1, boxY + game.gridCursor / 10 * step - 1, 17, 17);
        step = lineHeight + 2;
        boxY += step * 3 + 16 + 15;
        boxW = screenWidth - boxX * 2;
        boxH = screenHeight - boxY - 35 - 10;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawRoundedBox(graphics, boxX, boxY, boxW, boxH, 5355728, 9626614);
        // Scrolls the description as in the other panels, jumping back to the bottom edge once the
        // text has passed fully above the box.
        if (game.infoText.lineCount * step + 4 <= boxH) {
            game.infoScrollY = boxY + 2;
        } else {
            game.infoScrollY -= 2;
            if (game.infoScrollY < boxY - game.infoText.lineCount * step) {
                game.infoScrollY = boxY + boxH;
            } else if (game.infoScrollY > boxY + boxH) {
                game.infoScrollY = boxY + boxH;
            }
        }
        graphics.setClip(0, boxY + 2, screenWidth, boxH - 4);
        game.infoText.drawClipped(graphics, boxX + 4, game.infoScrollY, step, boxY, boxH);
    }

}
