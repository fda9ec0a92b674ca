/*
 * Builds and caches the application's popup menus as ActionItem trees assembled from a shared pool
 * of ButtonPanel entries, and getMenu looks each one up by a name string. reset() must run first,
 * because it releases every cached menu and refills menuItems from the current StringTable and
 * Settings.keyCodes, and every menu builder reaches into that array by fixed index. MAIN, LYRC,
 * EQ, GRPH, SKIN, LANG and DOWNLOADAMANAGE are built once into a slot of menus and reused. The
 * context menus MITM, MLIB, MLST and FLST share one slot and are rebuilt on each request, while
 * the remaining names return a fresh title-only ActionItem every time. This class sets check
 * marks, labels and enabled states from Settings only when a menu is first built.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

public final class MenuRegistry
{
    /**
     * Cache slots by menu kind: 0 MAIN, 1 the current context menu (MITM, MLIB, MLST or FLST), 2
     * LYRC, 3 EQ, 4 SKIN, 5 LANG, 6 GRPH, 8 DOWNLOADAMANAGE. A null slot means that menu is built
     * on its next request, and reset() nulls every slot.
     */
    private static final ActionItem menus[] = new ActionItem[9];
    /**
     * Pool of menu entries filled by reset() and addressed by fixed index throughout getMenu and
     * the builders. One ButtonPanel object can sit in several menus; index 103 is both a MAIN
     * entry and a settings entry. Setting its text, check, enabled state or submenu therefore
     * shows wherever it appears.
     */
    public static ButtonPanel menuItems[];
    /**
     * Names of the built-in equalizer presets. buildEqMenu reads this array without a null check,
     * so it must be set before the first EQ request. Position k here corresponds to
     * Settings.eqPreset value k + 1.
     */
    public static String eqPresetNames[];

    /**
     * Dispatches on the exact, case-sensitive name, and null or any unlisted name gives null.
     * menuItems must already be filled by reset(), since the MAIN and context branches index it
     * directly.
     */
    public static ActionItem getMenu(String name)
    {
        if(name == null)
        {
            return null;
        }
        if(name.equals("MAIN"))
        {
            // Built only on the first MAIN request after reset(). Later requests only call
            // select(0) on the cached tree, so the checks and labels set below are not refreshed
            // from Settings until the next reset().
            if(menus[0] == null)
            {
                // Top-level order is entries 0 to 3 (each given a submenu below), then 7, which
                // gets the skin menu, then 4, 103 and 8.
                menus[0] = new ActionItem("MAIN", StringTable.strings[5]);
                int i;
                for(i = 0; i < 4; i++)
                {
                    menus[0].addItem(menuItems[i]);
                }

                menus[0].addItem(menuItems[7]);
                menus[0].addItem(menuItems[4]);
                menus[0].addItem(menuItems[103]);
                
                menus[0].addItem(menuItems[8]);
                // Entries 9 and 10 lead the windows submenu, followed by one entry per qualifying
                // screen.
                ActionItem windowsMenu;
                (windowsMenu = new ActionItem(menuItems[0].getText()))
                    .addItem(menuItems[9]);
                windowsMenu.addItem(menuItems[10]);
                Vector screens; ScreenInfo screen;
                // Screens 0 and 1 are skipped, as is any screen with a null name or the name
                // MusicWin. A null list, or one with two or fewer screens, leaves only entries 9
                // and 10.
                if((screens = AppCore.getInstance().getScreens()) != null
                   && screens.size() != 0)
                {
                    for(int j = 2; j < screens.size(); j++)
                    {
                        if((screen = (ScreenInfo)screens.elementAt(j)) != null)
                        {
                            String s;
                            if((s = screen.getName()) != null
                               && !s.equals("MusicWin"))
                            {
                                // Reuses the pooled entry among 11 to 14 whose description equals
                                // the screen name; reset() builds those four with
                                // AppCore.VIEW_NAMES[0] to [3] as their first argument.
                                for(i = 11; i < 15; i++)
                                {
                                    if(s.equals(menuItems[i].getDescription()))
                                    {
                                        windowsMenu.addItem(menuItems[i]);
                                        break;
                                    }
                                }
                                // i reaches 15 only when the search above ran out without a break,
                                // for example for a screen whose name matches none of entries 11
                                // to 14. That screen then gets a new entry that uses its name for
                                // both the description and the label.
                                if(i == 15)
                                {
                                    windowsMenu.addItem(new ButtonPanel
                                                  (s, screen.getName() != null
                                                   ? screen.getName() : s, null));
                                }
                            }
                        }
                    }
                }
                menuItems[0].setSubmenu(windowsMenu);
                ActionItem optionsMenu = new ActionItem(menuItems[1].getText());
                // The options submenu holds entries 15 to 22, eight entries whose labels carry
                // their key bindings from reset().
                for(int j = 15; j < 23; j++)
                {
                    optionsMenu.addItem(menuItems[j]);
                }
                menuItems[1].setSubmenu(optionsMenu);
                ActionItem modeMenu = new ActionItem(menuItems[2].getText());
                // All four play-mode entries get setPressed(true). This class makes the same call
                // on every checkable entry before setDirty sets its check.
                for(int j = 23; j < 27; j++)
                {
                    menuItems[j].setPressed(true);
                    modeMenu.addItem(menuItems[j]);
                }
                menuItems[2].setSubmenu(modeMenu);
                // Settings.playMode is taken as a zero-based position in this submenu, so playMode
                // 2 checks its third item, menuItems[25].
                modeMenu.getItem(Settings.playMode).setDirty(true);
                ActionItem toolsMenu = new ActionItem(menuItems[3].getText());
                // Tools normally gets entries 27 and 28. The test compares strings, not numbers:
                // when TTPod.appFlag sorts before "4000", end becomes 33 and entries 31 and 32 are
                // added too. For example, "3100" gives '4' - '3' = 1 > 0, and "10000" also sorts
                // before "4000". Entries 29 and 30 are always skipped.
                int end = 29;
                if("4000".compareTo(TTPod.appFlag) > 0)
                {
                    end = 33;
                }
                for(int j = 27; j < end; j++)
                {
                    if(j != 29 && j != 30)
                    {
                        toolsMenu.addItem(menuItems[j]);
                    }
                }
                menuItems[3].setSubmenu(toolsMenu);
                // An untitled submenu of entries 33, 34 and 106 to 108 is hung on entry 102. Entry
                // 102 is itself placed inside the settings submenu below, which gives a third
                // level.
                ActionItem settingsMenu;
                (settingsMenu = new ActionItem()).addItem(menuItems[33]);
                settingsMenu.addItem(menuItems[34]);
                for(int j = 106; j < 109; j++)
                {
                    settingsMenu.addItem(menuItems[j]);
                }
                menuItems[102].setSubmenu(settingsMenu);
                // Settings submenu under entry 4. Entry 38 is a check item mirroring
                // Settings.autoResume, and entry 14 is appended here only when
                // AppCore.extraScreenEnabled is true.
                ActionItem settingsMenu1;
                (settingsMenu1 = new ActionItem(menuItems[4].getText()))
                    .addItem(menuItems[5]);
                settingsMenu1.addItem(menuItems[6]);
                settingsMenu1.addItem(menuItems[102]);
                settingsMenu1.addItem(menuItems[104]);
                menuItems[38].setPressed(true);
                menuItems[38].setDirty(Settings.autoResume);
                settingsMenu1.addItem(menuItems[38]);
                settingsMenu1.addItem(menuItems[36]);
                settingsMenu1.addItem(menuItems[39]);
                settingsMenu1.addItem(menuItems[103]);
                if(AppCore.extraScreenEnabled)
                {
                    settingsMenu1.addItem(menuItems[14]);
                }
                menuItems[4].setSubmenu(settingsMenu1);
                // Entries 41 to 46 and 96 form the submenu under entry 5.
                ActionItem mainMenuSettingsMenu;
                (mainMenuSettingsMenu = new ActionItem(menuItems[5].getText()))
                    .addItem(menuItems[41]);
                mainMenuSettingsMenu.addItem(menuItems[42]);
                mainMenuSettingsMenu.addItem(menuItems[43]);
                
                mainMenuSettingsMenu.addItem(menuItems[44]);
                mainMenuSettingsMenu.addItem(menuItems[45]);
                mainMenuSettingsMenu.addItem(menuItems[46]);
                mainMenuSettingsMenu.addItem(menuItems[96]);
                menuItems[5].setSubmenu(mainMenuSettingsMenu);
                // Seven entries under entry 103, reachable from both the top level and the
                // settings submenu, since that entry is shared.
                ActionItem fileViewSettingsMenu;
                (fileViewSettingsMenu = new ActionItem(menuItems[103].getText()))
                    .addItem(menuItems[121]);
                fileViewSettingsMenu.addItem(menuItems[40]);
                fileViewSettingsMenu.addItem(menuItems[97]);
                fileViewSettingsMenu.addItem(menuItems[109]);
                fileViewSettingsMenu.addItem(menuItems[120]);
                fileViewSettingsMenu.addItem(menuItems[122]);
                fileViewSettingsMenu.addItem(menuItems[47]);
                menuItems[103].setSubmenu(fileViewSettingsMenu);
                // Misc submenu under entry 104. Entry 105 is checked only when
                // Settings.coverSlotStored > 0, so 0 and negative values both leave it unchecked.
                // Entries 35 and 98 mirror backgroundPlay and autoSave.
                ActionItem miscSettingsMenu = new ActionItem(menuItems[104].getText());
                menuItems[105].setPressed(true);
                menuItems[105].setDirty(Settings.coverSlotStored > 0);
                miscSettingsMenu.addItem(menuItems[105]);
                miscSettingsMenu.addItem(menuItems[123]);
                // Entry 37 is added before its check is set; its setPressed and setDirty calls
                // come at the end of this branch and act on the same pooled object.
                miscSettingsMenu.addItem(menuItems[37]);
                menuItems[35].setPressed(true);
                menuItems[35].setDirty(Settings.backgroundPlay);
                miscSettingsMenu.addItem(menuItems[35]);
                menuItems[98].setPressed(true);
                menuItems[98].setDirty(Settings.autoSave);
                miscSettingsMenu.addItem(menuItems[98]);
                menuItems[104].setSubmenu(miscSettingsMenu);
                // These builders store their results in slots 5 and 4, so LANG and SKIN later
                // return these same submenu objects. The first MAIN build also scans the lang and
                // skin folders, unless those menus are already cached.
                menuItems[6].setSubmenu(buildLangMenu());
                menuItems[7].setSubmenu(buildSkinMenu());
                // Entry 39's label is rebuilt from scratch: string 49 when keyLockState is 0,
                // string 48 for any other value, then a space and the label of keyCodes[17].
                // Setting the base text first keeps the key label from being appended twice.
                if(Settings.keyLockState == 0)
                {
                    menuItems[39].setText(StringTable.strings[49]);
                }
                else
                {
                    menuItems[39].setText(StringTable.strings[48]);
                }
                menuItems[39]
                    .setText(new StringBuffer
                          (String.valueOf(menuItems[39].getText()))
                          .append(' ')
                          .append(KeyItem.keyLabel(Settings.keyCodes[17],
                                                   false))
                          .toString());
                // Entry 14 stays in the pool even when disabled, because a screen matching its
                // description can still place it in the windows submenu.
                menuItems[14].setEnabled(AppCore.extraScreenEnabled);
                menuItems[37].setPressed(true);
                menuItems[37].setDirty(Settings.lowMemoryMode);
            }
            else
            {
                menus[0].select(0);
            }
            return menus[0];
        }
        // EXIT, RETN and the other title-only names below build a new ActionItem on every call and
        // cache nothing.
        if(name.equals("EXIT"))
        {
            return new ActionItem("EXIT", StringTable.strings[14]);
        }
        if(name.equals("RETN"))
        {
            return new ActionItem("RETN", StringTable.strings[4]);
        }
        if(name.equals("LANG"))
        {
            return buildLangMenu();
        }
        if(name.equals("LYRC"))
        {
            return buildLyricMenu();
        }
        if(name.equals("MITM"))
        {
            // MITM, MLIB, MLST and FLST all share slot 1. The previous context menu is released
            // before its replacement is built, so only one exists at a time and each request
            // rebuilds it.
            if(menus[1] != null)
            {
                menus[1].release();
            }
            menus[1] = new ActionItem("MITM",
                                                StringTable.strings[68]);
            menus[1].addItem(menuItems[55]);
            menus[1].addItem(menuItems[56]);
            menus[1].addItem(menuItems[57]);
            menus[1].addItem(menuItems[50]);
            menus[1].addItem(menuItems[51]);
            menus[1].addItem(menuItems[59]);
            menus[1].addItem(menuItems[60]);
            menus[1].addItem(menuItems[52]);
            // The submenu for entry 57 (entries 99, 58, 86 and 100) is attached only while
            // getButton() returns null. addBrowseSubmenu and addLibrarySubmenu use the same guard
            // for entries 51 and 50.
            if(menuItems[57].getButton() == null)
            {
                ActionItem miscLibraryMenu;
                (miscLibraryMenu = new ActionItem(menuItems[57].getText()))
                    .addItem(menuItems[99]);
                miscLibraryMenu.addItem(menuItems[58]);
                miscLibraryMenu.addItem(menuItems[86]);
                miscLibraryMenu.addItem(menuItems[100]);
                menuItems[57].setSubmenu(miscLibraryMenu);
            }
            // MITM takes both the browse and library submenus, MLST and FLST take only browse, and
            // MLIB takes neither.
            addBrowseSubmenu();
            addLibrarySubmenu();
            
            return menus[1];
        }
        if(name.equals("MLIB"))
        {
            if(menus[1] != null)
            {
                menus[1].release();
            }
            menus[1] = new ActionItem("MLIB",
                                                 StringTable.strings[68]);

            // MLIB holds a single entry, 52, which every other context menu also ends with.
            menus[1].addItem(menuItems[52]);
            return menus[1];
        }
        if(name.equals("MLST"))
        {
            if(menus[1] != null)
            {
                menus[1].release();
            }
            menus[1] = new ActionItem("MLST",
                                                StringTable.strings[68]);
            menus[1].addItem(menuItems[49]);
            menus[1].addItem(menuItems[101]);
            menus[1].addItem(menuItems[51]);
            menus[1].addItem(menuItems[52]);
            addBrowseSubmenu();
            return menus[1];
        }
        if(name.equals("SKIN"))
        {
            return buildSkinMenu();
        }
        if(name.equals("FLST"))
        {
            if(menus[1] != null)
            {
                menus[1].release();
            }
            menus[1] = new ActionItem("FLST",
                                                StringTable.strings[68]);

            // FLST is the MLST list with entries 95, 54 and 55 placed in front.
            menus[1].addItem(menuItems[95]);
            menus[1].addItem(menuItems[54]);
            menus[1].addItem(menuItems[55]);
            menus[1].addItem(menuItems[49]);
            menus[1].addItem(menuItems[101]);
            menus[1].addItem(menuItems[51]);
            menus[1].addItem(menuItems[52]);
            addBrowseSubmenu();
            return menus[1];
        }
        if(name.equals("EQ"))
        {
            return buildEqMenu();
        }
        if(name.equals("GRPH"))
        {
            return buildGraphMenu();
        }
        if(name.equals("ENTRYMUSICWINDOW"))
        {
            return new ActionItem("ENTRYMUSICWINDOW", StringTable.strings[294]);
        }
        if(name.equals("PLAYER"))
        {
            return new ActionItem("PLAYER", StringTable.strings[295]);
        }
        if(name.equals("OPEN"))
        {
        	return new ActionItem("OPEN", StringTable.strings[73]);
        }
        if(name.equals("DOWNLOAD"))
        {
        	return new ActionItem("DOWNLOAD", StringTable.strings[298]);
        }
        if(name.equals("DOWNLOADAMANAGE"))
        {
        	if(menus[8] == null)
        	{
        		// Built once per reset() from entries 113 to 119 in the order 116, 117, 113, 114,
        		// 118, 115, 119. Later requests return it unchanged.
        		menus[8] = new ActionItem("DOWNLOADAMANAGE", StringTable.strings[299]);
        		menus[8].addItem(menuItems[116]);
        		menus[8].addItem(menuItems[117]);
        		menus[8].addItem(menuItems[113]);
        		menus[8].addItem(menuItems[114]);
        		menus[8].addItem(menuItems[118]);
        		menus[8].addItem(menuItems[115]);
        		menus[8].addItem(menuItems[119]);
        	}
        	return menus[8];
        }
        if(name.equals("PUCKER"))
        {
        	return new ActionItem("PUCKER", StringTable.strings[300]);
        }
        if(name.equals("UNFOLD"))
        {
        	return new ActionItem("UNFOLD", StringTable.strings[301]);
        }
        if(name.equals("LOADCANCLE"))
        {
        	return new ActionItem("LOADCANCLE", StringTable.strings[3]);
        }
        if(name.equals("SEARCH"))
        {
        	return new ActionItem("SEARCH", StringTable.strings[308]);
        }
        // Names matching none of the branches above fall through to null.
        return null;
    }

    /**
     * Attaches entries 64 to 67 as the submenu of entry 51, and is skipped while entry 51's
     * getButton() is non-null.
     */
    private static void addBrowseSubmenu()
    {
        if(menuItems[51].getButton() == null)
        {
            ActionItem browseMenu;
            (browseMenu = new ActionItem(menuItems[51].getText()))
                .addItem(menuItems[64]);
            browseMenu.addItem(menuItems[65]);
            browseMenu.addItem(menuItems[66]);
            browseMenu.addItem(menuItems[67]);
            menuItems[51].setSubmenu(browseMenu);
        }
    }

    /**
     * Submenu of entry 50: entries 61 to 63, plus a new entry labeled with string 211 that exists
     * only in this submenu and not in the pool.
     */
    private static void addLibrarySubmenu()
    {
        if(menuItems[50].getButton() == null)
        {
            ActionItem libraryMenu;
            (libraryMenu = new ActionItem(menuItems[50].getText()))
                .addItem(menuItems[61]);
            libraryMenu.addItem(menuItems[62]);
            libraryMenu.addItem(menuItems[63]);
            libraryMenu
                .addItem(new ButtonPanel(StringTable.strings[211]));
            menuItems[50].setSubmenu(libraryMenu);
        }
    }

    private static ActionItem buildLyricMenu()
    {
        // Cached in slot 2, so a cached menu only gets select(0) and its checks are not refreshed
        // from Settings.
        if(menus[2] == null)
        {
            menus[2] = new ActionItem("LYRC", StringTable.strings[19]);
            int i;
            // Entries 68 to 74 form the top level, and entry 74 is later checked from
            // Settings.extendedSearch. The loop leaves i at 75, which is where the format submenu
            // below starts.
            for(i = 68; i < 75; i++)
            {
                menus[2].addItem(menuItems[i]);
            }
            menuItems[72].setPressed(true);
            // In low memory mode entry 72 is forced unchecked and disabled, whatever bit 1 of
            // lyricOptions holds.
            menuItems[72]
                .setDirty(!Settings.lowMemoryMode && (Settings.lyricOptions & 1) == 1);
            menuItems[72].setEnabled(!Settings.lowMemoryMode);
            menuItems[74].setPressed(true);
            menuItems[74].setDirty(Settings.extendedSearch);
            // Format submenu order traced from i = 75: entry 75 is added and i becomes 76, then
            // entry 85, then 76 to 79, giving 75, 85, 76, 77, 78, 79.
            ActionItem formatMenu = new ActionItem(menuItems[71].getText());
            menuItems[i].setPressed(true);
            formatMenu.addItem(menuItems[i++]);
            menuItems[85].setPressed(true);
            formatMenu.addItem(menuItems[85]);
            for(; i < 80; i++)
            {
                menuItems[i].setPressed(true);
                formatMenu.addItem(menuItems[i]);
            }
            menuItems[71].setSubmenu(formatMenu);
            // Entries 75, 76 and 85 mirror their Settings flags. Entries 77 to 79 are cleared
            // first, so at most one alignment ends up checked.
            menuItems[75].setDirty(Settings.scrollLines);
            menuItems[76].setDirty(Settings.karaokeHighlight);
            menuItems[85].setDirty(Settings.fadeColors);
            menuItems[77].setDirty(false);
            menuItems[78].setDirty(false);
            menuItems[79].setDirty(false);
            // Only the exact Graphics anchor values HCENTER, LEFT and RIGHT check an alignment
            // entry. Any other lyricAlign value leaves all three unchecked.
            if(Settings.lyricAlign == Graphics.HCENTER)
            {
                menuItems[77].setDirty(true);
            }
            else
                if(Settings.lyricAlign == Graphics.LEFT)
            {
                menuItems[78].setDirty(true);
            }
            else
                if(Settings.lyricAlign == Graphics.RIGHT)
            {
                menuItems[79].setDirty(true);
            }
        }
        else
        {
            menus[2].select(0);
        }
        return menus[2];
    }

    private static ActionItem buildEqMenu()
    {
        // Cached in slot 3. Unlike the MAIN, LYRC, SKIN and LANG paths, a cached EQ menu is
        // returned without a select(0) call.
        if(menus[3] == null)
        {
            menus[3] = new ActionItem("EQ", StringTable.strings[20]);
            // Entries 80 to 84 form the top level; 82, 83 and 84 each get a generated submenu
            // below.
            for(int j = 80; j < 85; j++)
            {
                menus[3].addItem(menuItems[j]);
            }
            ActionItem presetEqMenu = new ActionItem
                (StringTable.strings[97]);
            // A positive Settings.eqPreset k selects built-in preset k - 1, so eqPreset 1 checks
            // index 0 and eqPreset 3 checks index 2. Zero or negative values give -1 or less and
            // check nothing in this loop.
            int currentPreset = Settings.eqPreset - 1;
            for(int j = 0; j < eqPresetNames.length; j++)
            {
                ButtonPanel item;
                (item = new ButtonPanel(eqPresetNames[j], eqPresetNames[j], null))
                    .setPressed(true);
                presetEqMenu.addItem(item);
                if(j == currentPreset)
                {
                    item.setDirty(true);
                }
            }
            // custom presets are stored as negative values
            currentPreset = -Settings.eqPreset - 1;
            // Negative eqPreset maps back to a slot: -1 gives 0 and -3 gives 2. Zero or positive
            // gives -1 or less, so at most one entry across both loops is checked. Empty slots are
            // skipped, but each description keeps the slot number as a string; for example,
            // customEqNames {null, "Rock"} yields one entry described "1".
            for(int j = 0; j < Settings.customEqNames.length; j++)
            {
                if(Settings.customEqNames[j] == null)
                {
                    continue;
                }
                ButtonPanel item;
                (item = new ButtonPanel(String.valueOf(j),
                                            Settings.customEqNames[j], null))
                    .setPressed(true);
                presetEqMenu.addItem(item);
                if(j == currentPreset)
                {
                    item.setDirty(true);
                }
            }
            menuItems[82].setSubmenu(presetEqMenu);
            ActionItem selectCopyFromMenu = new ActionItem
                (StringTable.strings[98]);
            // Unlike the preset list, the copy-from and overwrite lists keep one entry per custom
            // slot and fill empty slots with string 105. An entry's position therefore equals its
            // slot index.
            for(int j = 0; j < Settings.customEqNames.length; j++)
            {
                ButtonPanel item;
                if(Settings.customEqNames[j] != null)
                {
                    item = new ButtonPanel(Settings.customEqNames[j]);
                }
                else
                {
                    item = new ButtonPanel
                        (StringTable.strings[105]);
                }
                selectCopyFromMenu.addItem(item);
            }
            menuItems[83].setSubmenu(selectCopyFromMenu);
            ActionItem overWriteEqPresetMenu = new ActionItem
                (StringTable.strings[77]);
            // Same slot-per-entry layout as the copy-from list, hung on entry 84.
            for(int j = 0; j < Settings.customEqNames.length; j++)
            {
                ButtonPanel item;
                if(Settings.customEqNames[j] != null)
                {
                    item = new ButtonPanel(Settings.customEqNames[j]);
                }
                else
                {
                    item = new ButtonPanel
                        (StringTable.strings[105]);
                }
                overWriteEqPresetMenu.addItem(item);
            }
            menuItems[84].setSubmenu(overWriteEqPresetMenu);
        }
        return menus[3];
    }

    private static ActionItem buildGraphMenu()
    {
        // Cached in slot 6. It holds entries 89 and 90, with the zoom choices 91 to 93 under entry
        // 89.
        if(menus[6] == null)
        {
            menus[6] = new ActionItem("GRPH", StringTable.strings[68]);
            for(int j = 89; j < 91; j++)
            {
                menus[6].addItem(menuItems[j]);
            }
            ActionItem zoomMenu = new ActionItem
                (menuItems[89].getText());
            // Every zoom entry is cleared first, so only the one picked by the formula below ends
            // up checked.
            for(int j = 91; j < 94; j++)
            {
                menuItems[j].setPressed(true);
                menuItems[j].setDirty(false);
                zoomMenu.addItem(menuItems[j]);
            }
            // The zoom entry is 91 + max(|coverSlotStored| - 1, 0). coverSlotStored 0, 1 or -1 gives 91, ±2
            // gives 92 and ±3 gives 93. Only |coverSlotStored| up to 3 stays within the three zoom
            // entries. The sign is ignored here.
            menuItems[91 + Math.max
                          (Math.abs(Settings.coverSlotStored)
                           - 1, 0)].setDirty(true);
            menuItems[89].setSubmenu(zoomMenu);
            // The fits (menu entries 91 to 93) are the core's entries, wherever GRPH shows.
            menus[6].addListener(AppCore.getInstance());
        }
        // Kept across views, it leaves the view that showed it last (as LYRC does), or the next one cannot take it.
        menus[6].setParent(null);
        return menus[6];
    }

    /**
     * Lists bundled skins from the resource index first, then folders and .tsk files under
     * rootPath/skin/. The entry matching the current skin is checked.
     */
    private static ActionItem buildSkinMenu()
    {
        // Built once per reset(), and a cached skin menu only gets select(0). Skins added to the
        // folder later therefore do not appear until reset().
        if(menus[4] == null)
        {
            menus[4] = new ActionItem("SKIN", StringTable.strings[13]);
            String s; int k;
            // a skin folder is matched by its directory part
            if((s = Settings.skinPath) != null
               && !s.toLowerCase().endsWith(".tsk")
               && (k = s.lastIndexOf('/') + 1) > 0)
            {
                // Truncation example: a skinPath ending in "skin/blue/main.ini" becomes the prefix
                // ending in "skin/blue/", the form a folder entry's description takes. A .tsk
                // path, or one with no '/', is compared whole.
                s = s.substring(0, k);
            }
            // Bundled skins from the resource index are added first and checked against the same
            // s.
            loadIndexEntries(menus[4], "resource://skin", s);
            String skinPath = new StringBuffer(String.valueOf(Settings.rootPath))
                .append("skin/")
                .toString();
            FileConnection rootDir;
            Enumeration subDirs;
            try
            {
                // The listing is taken before the connection closes and is read afterwards. Any
                // failure, such as a missing folder, returns the menu with only the bundled
                // entries, and that partial menu stays cached.
                Connection connection =
                    (rootDir = (FileConnection)Connector.open(skinPath, Connector.READ));
                subDirs = rootDir.list();
                connection.close();
            }
            catch(Exception e)
            {
                return menus[4];
            }
            String s1;
            ButtonPanel item;
            while(subDirs.hasMoreElements())
            {
                // Names ending in '/' are folders, so "blue/" is labeled "blue" with description
                // skinPath + "blue/". Files ending in .tsk in any letter case are labeled without
                // their last four characters, so "Blue.TSK" shows as "Blue". Other files are
                // ignored.
                if((s1 = (String)subDirs.nextElement()).endsWith("/"))
                {
                    (item = new ButtonPanel
                              (new StringBuffer(String.valueOf(skinPath)).append(s1).toString(),
                                  s1.substring(0, s1.length() - 1), null)).setPressed(true);
                    if(item.getDescription().equals(s))
                    {
                        item.setDirty(true);
                    }
                    menus[4].addItem(item);
                }
                else
                if(s1.toLowerCase().endsWith(".tsk"))
                {
                    (item = new ButtonPanel
                              (new StringBuffer(String.valueOf(skinPath)).append(s1).toString(),
                                  s1.substring(0, s1.length() - 4), null)).setPressed(true);
                    if(item.getDescription().equals(s))
                    {
                        item.setDirty(true);
                    }
                    menus[4].addItem(item);
                }
            }

        }
        else
        {
            menus[4].select(0);
        }
        return menus[4];
    }

    /**
     * Reads basePath + "/idx.ini" through SkinLoader.openResource and adds one checkable entry per
     * usable line. A null stream adds nothing.
     */
    private static void loadIndexEntries(ActionItem menu, String basePath, String activeValue)
    {
        InputStream indexStream;
        if((indexStream = SkinLoader.openResource(new StringBuffer(String.valueOf(basePath)).append("/idx.ini").toString())) != null)
        {
            BufferedInput bufferedInput =
                new BufferedInput(indexStream);
            LineReader lineReader =
                new LineReader(bufferedInput);
            try
            {
                String s1;
                // each line is "name=path"; paths starting with '/' are relative to basePath
                while((s1 = lineReader.readLine()) != null)
                {
                    int equalsIndex;
                    if((equalsIndex = s1.indexOf('=')) > 0)
                    {
                        ButtonPanel item;
                        if((item = new ButtonPanel
                                       (s1.substring(equalsIndex + 1),
                                           s1.substring(0, equalsIndex), null)).getDescription()
                               .startsWith("/"))
                        {
                            item.setDescription
                                (new StringBuffer(String.valueOf(basePath)).append(item
                                                              .getDescription())
                                 .toString());
                        }
                        item.setPressed(true);
                        // A null activeValue checks nothing, since equals(null) is false.
                        if(item.getDescription().equals(activeValue))
                        {
                            item.setDirty(true);
                        }
                        menu.addItem(item);
                    }
                }
            }
            catch(Exception e)
            {
                // A read failure keeps the entries already added, and the separate try below still
                // closes the stream.
                e.printStackTrace();
            }
            try
            {
                indexStream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists bundled languages first, then .lng files under rootPath/lang/. The current
     * languagePath is checked.
     */
    private static ActionItem buildLangMenu()
    {
        // Built once per reset(); on later calls only select(0) is applied, so new .lng files
        // appear only after reset().
        if(menus[5] == null)
        {
            menus[5] = new ActionItem("LANG", StringTable.strings[12]);
            loadIndexEntries(menus[5], "resource://lang", Settings.languagePath);
            String langPath = new StringBuffer(String.valueOf(Settings.rootPath))
                .append("lang/")
                .toString();
            FileConnection rootDir;
            Enumeration subDirs;
            try
            {
                Connection connection =
                    (rootDir = (FileConnection)Connector.open(langPath, Connector.READ));
                // list("*.lng", false) returns only names matching the pattern and excludes hidden
                // files. A failure to open or list returns the bundled-only menu, which stays
                // cached.
                subDirs = rootDir.list("*.lng", false);
                connection.close();
            }
            catch(Exception e)
            {
                return menus[5];
            }
            ButtonPanel item;
            String s;
            // The update clause adds each entry after the body runs. For example, "English.lng" is
            // labeled "English" (the text before the last '.') with description langPath +
            // "English.lng", and it is checked when that equals Settings.languagePath.
            for(; subDirs.hasMoreElements(); menus[5].addItem(item))
            {
                s = (String)subDirs.nextElement();
                (item = new ButtonPanel
                          (new StringBuffer(String.valueOf(langPath)).append(s).toString(),
                              s.substring(0, s.lastIndexOf('.')), null)).setPressed(true);
                if(item.getDescription().equals(Settings.languagePath))
                {
                    item.setDirty(true);
                }
            }

        }
        else
        {
            menus[5].select(0);
        }
        return menus[5];
    }

    /**
     * Releases and clears every cached menu first, then replaces the whole pool with new entries
     * built from the current StringTable.strings and Settings.keyCodes. Call it after either of
     * those changes, because labels are read only here and when a menu is first built.
     */
    public static void reset()
    {
        for(int i = 0; i < menus.length; i++)
        {
            if(menus[i] != null)
            {
                menus[i].release();
                menus[i] = null;
            }
        }

        // The pool has 124 entries, indices 0 to 123, and getMenu uses fixed indices up to 123, so
        // inserting or removing an entry shifts every later index those methods rely on. Labels
        // with a key binding append a space and KeyItem.keyLabel of one key code. Entries 17 and
        // 18 pass keyCodes[3] and keyCodes[2] with bit 0x10000 set, while 19 and 20 pass the same
        // codes unchanged.
        menuItems = new ButtonPanel[]
            {
                new ButtonPanel(StringTable.strings[6]),
                new ButtonPanel(StringTable.strings[7]),
                new ButtonPanel(StringTable.strings[8]),
                new ButtonPanel(StringTable.strings[9]),
                new ButtonPanel(StringTable.strings[10]),
                new ButtonPanel(StringTable.strings[11]),
                new ButtonPanel(StringTable.strings[12]),//6 language
                new ButtonPanel(StringTable.strings[13]),//7 skins
                new ButtonPanel(StringTable.strings[14]),//8 exit
                new ButtonPanel(StringTable.strings[15]),
                new ButtonPanel(StringTable.strings[16]),
                new ButtonPanel(AppCore.VIEW_NAMES[0],
                                    new StringBuffer
                                    (String.valueOf(StringTable.strings[17]))
                                    .append(' ')
                                    .append(KeyItem.keyLabel(Settings.keyCodes[9],
                                                    false))
                                    .toString(), null),//11
                new ButtonPanel(AppCore.VIEW_NAMES[1],
                                    new StringBuffer
                                    (String.valueOf(StringTable.strings[18]))
                                    .append(' ')
                                    .append(KeyItem.keyLabel(Settings.keyCodes[10],
                                                    false))
                                    .toString(), null),//12
                new ButtonPanel(AppCore.VIEW_NAMES[2],
                                    new StringBuffer
                                    (String.valueOf(StringTable.strings[19]))
                                    .append(' ')
                                    .append(KeyItem.keyLabel(Settings.keyCodes[11],
                                                    false))
                                    .toString(), null),//13
                new ButtonPanel(AppCore.VIEW_NAMES[3],
                                    new StringBuffer
                                    (String.valueOf(StringTable.strings[20]))
                                    .append(' ')
                                    .append(KeyItem.keyLabel(Settings.keyCodes[12],
                                                    false))
                                    .toString(), null),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[21]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[0], false))
                    .toString()),//15
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[23]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[1], false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[27]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[3]
                              | 0x10000, false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[26]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[2]
                              | 0x10000, false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[25]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[3], false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[24]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[2], false))
                    .toString()),//20
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[28]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[13],
                              false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[29]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[14],
                              false))
                    .toString()),
                new ButtonPanel(StringTable.strings[32]),
                new ButtonPanel(StringTable.strings[30]),
                new ButtonPanel(StringTable.strings[31]),
                new ButtonPanel(StringTable.strings[33]),
                new ButtonPanel(StringTable.strings[36]),
                new ButtonPanel(StringTable.strings[37]),
                new ButtonPanel(StringTable.strings[35]),
                new ButtonPanel(StringTable.strings[34]),
                new ButtonPanel(StringTable.strings[38]),
                new ButtonPanel(StringTable.strings[39]),
                new ButtonPanel
                    (new StringBuffer(String.valueOf(StringTable.strings[40]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[5], false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                     (String.valueOf(StringTable.strings[42]))
                     .append(' ')
                     .append(KeyItem.keyLabel
                             (Settings.keyCodes[6],
                              false))
                     .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[44]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[15],
                              false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                     (String.valueOf(StringTable.strings[45]))
                     .append(' ')
                     .append(KeyItem.keyLabel
                             (Settings.keyCodes[8],
                              false))
                     .toString()),
                new ButtonPanel
                    (new StringBuffer
                    (String.valueOf(StringTable.strings[46]))
                    .append(' ')
                    .append(KeyItem.keyLabel
                        (Settings.keyCodes[16],
                              false))
                    .toString()),
                new ButtonPanel
                    (new StringBuffer
                     (String.valueOf(StringTable.strings[47]))
                     .append(' ')
                     .append(KeyItem.keyLabel
                             (Settings.keyCodes[7],
                              false))
                     .toString()),//38
                new ButtonPanel
                    (new StringBuffer
                     (String.valueOf(StringTable.strings[49]))
                     .append(' ')
                     .append(KeyItem.keyLabel
                             (Settings.keyCodes[17],
                              false))
                     .toString()),
                new ButtonPanel(StringTable.strings[50]),
                new ButtonPanel(StringTable.strings[51]),
                new ButtonPanel(StringTable.strings[19]),
                new ButtonPanel(StringTable.strings[52]),
                new ButtonPanel(StringTable.strings[53]),
                new ButtonPanel(StringTable.strings[54]),
                new ButtonPanel(StringTable.strings[55]),
                new ButtonPanel(StringTable.strings[56]),
                new ButtonPanel(StringTable.strings[4]),//48
                new ButtonPanel(StringTable.strings[69]),
                new ButtonPanel(StringTable.strings[70]),
                new ButtonPanel(StringTable.strings[71]),
                new ButtonPanel(StringTable.strings[72]),
                new ButtonPanel(StringTable.strings[16]),
                new ButtonPanel(StringTable.strings[74]),
                new ButtonPanel(StringTable.strings[75]),
                new ButtonPanel(StringTable.strings[76]),
                new ButtonPanel(StringTable.strings[77]),
                new ButtonPanel(StringTable.strings[78]),
                new ButtonPanel(StringTable.strings[79]),
                new ButtonPanel(StringTable.strings[80]),
                new ButtonPanel(StringTable.strings[81]),
                new ButtonPanel(StringTable.strings[82]),
                new ButtonPanel(StringTable.strings[83]),
                new ButtonPanel(StringTable.strings[84]),
                new ButtonPanel(StringTable.strings[85]),
                new ButtonPanel(StringTable.strings[86]),
                new ButtonPanel(StringTable.strings[87]),
                new ButtonPanel(StringTable.strings[91]),
                new ButtonPanel(StringTable.strings[92]),
                new ButtonPanel(StringTable.strings[93]),
                new ButtonPanel(StringTable.strings[101]),
                new ButtonPanel(StringTable.strings[230]),
                new ButtonPanel(StringTable.strings[78]),
                new ButtonPanel(StringTable.strings[89]),
                new ButtonPanel(StringTable.strings[154]),
                new ButtonPanel(StringTable.strings[153]),
                new ButtonPanel(StringTable.strings[103]),
                new ButtonPanel(StringTable.strings[102]),
                new ButtonPanel(StringTable.strings[104]),
                new ButtonPanel(StringTable.strings[95]),
                new ButtonPanel(StringTable.strings[96]),
                new ButtonPanel(StringTable.strings[97]),
                new ButtonPanel(StringTable.strings[98]),
                new ButtonPanel(StringTable.strings[77]),
                new ButtonPanel(StringTable.strings[166]),
                new ButtonPanel(StringTable.strings[225]),
                new ButtonPanel(StringTable.strings[216]),
                new ButtonPanel(StringTable.strings[217]),
                new ButtonPanel(StringTable.strings[218]),
                new ButtonPanel(StringTable.strings[222]),
                new ButtonPanel(StringTable.strings[0]),
                new ButtonPanel(StringTable.strings[219]),
                new ButtonPanel(StringTable.strings[220]),
                new ButtonPanel(StringTable.strings[221]),
                new ButtonPanel(StringTable.strings[21]),
                new ButtonPanel(StringTable.strings[167]),
                new ButtonPanel(StringTable.strings[168]),
                new ButtonPanel(StringTable.strings[169]),
                new ButtonPanel(StringTable.strings[226]),
                new ButtonPanel(StringTable.strings[224]),
                new ButtonPanel(StringTable.strings[77]),
                new ButtonPanel(StringTable.strings[227]),
                new ButtonPanel(StringTable.strings[228]),
                new ButtonPanel(StringTable.strings[229]),
                new ButtonPanel(StringTable.strings[223]),
                new ButtonPanel(StringTable.strings[232]),
                new ButtonPanel(StringTable.strings[233]),
                new ButtonPanel(StringTable.strings[234]),
                new ButtonPanel(StringTable.strings[235]),
                new ButtonPanel(StringTable.strings[73]),
				new ButtonPanel(StringTable.strings[295]),
				new ButtonPanel(StringTable.strings[294]),
				new ButtonPanel(StringTable.strings[296]),
				new ButtonPanel(StringTable.strings[297]),
				new ButtonPanel(StringTable.strings[302]),
				new ButtonPanel(StringTable.strings[303]),
				new ButtonPanel(StringTable.strings[304]),
				new ButtonPanel(StringTable.strings[305]),
				new ButtonPanel(StringTable.strings[306]),
				new ButtonPanel(StringTable.strings[309]),
				new ButtonPanel(StringTable.strings[99]),
		        new ButtonPanel(StringTable.strings[311]),
                new ButtonPanel(StringTable.strings[326])
            };
    }
}
