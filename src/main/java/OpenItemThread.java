/**
 * The Class OpenItemThread.
 */
final class OpenItemThread extends Thread {

    /** The host. */
    private PlaylistScreen host;

    /**
     * Instantiates a new open item thread.
     *
     * @param host the host
     */
    OpenItemThread(PlaylistScreen host) {
        this.host = host;
     }

    /**
     * Handles the checked items, or the selected item, whose files exist,
     * updates the list and closes the dialog.
     */
    public final void run() {
        LyricSource entry;
        FileUtil i = new FileUtil();
        boolean dirtylist = false;

        // Mode 2 handles every checked item of the list
        if (host.getMode() == 2) {
            // Row 0 is skipped, so list index n maps to playlist entry n - 1.
            for (int index = 1; index < host.getItemCount(); index++) {
                ListItem2 item = host.getItem(index);
                if (item != null && item.isValid() && item.isReadable()) {
                    String path;
                    if (PlaylistScreen.getUrlOf(host).startsWith("file:///")) {
                        path = PlaylistScreen.getUrlOf(host) + item.getPath();
                    } else {
                        if (PlaylistScreen.getActivePlaylist(host) == null) {
                            continue;
                        }
                        entry = PlaylistScreen.getActivePlaylist(host).getEntry(index - 1);
                        if (entry == null) {
                            continue;
                        }
                        // The entry is removed from the playlist before its file is checked, so it
                        // is gone even when the file is missing.
                        PlaylistScreen.getActivePlaylist(host).removeEntry(index - 1);

                        path = entry.values[0];
                    }

                    // A closed dialog stops the loop, so rows not yet reached stay untouched.
                    if (PlaylistScreen.getDialog(host) == null) {
                        break;
                    }

                    // The dialog shows the row being handled while the loop runs.
                    PlaylistScreen.getDialog(host).setItems(new String[] {
                            StringTable.strings[191], item.getPath()});
                    PlaylistScreen.getDialog(host).remove();

                    // Only rows whose file exists are scrolled to and cleared.
                    if (FileUtil.isFile(path)) {
                        host.scrollToItem(item);
                        if (PlaylistScreen.clearTrackTitle(host, path, null)) {
                            dirtylist = true;
                        }
                        // Stepping the index back makes the row that now sits at this index get
                        // visited too; if the row count never shrinks, the same row is tried
                        // again.
                        --index;
                    }
                }
           }
        } else {
            ListItem2 item = host.getSelectedItem();
            if (item != null && item.isValid()) {
                String path;
                if (PlaylistScreen.getUrlOf(host).startsWith("file:///")) {
                    path = PlaylistScreen.getUrlOf(host) + item.getPath();
                } else {
                    if (PlaylistScreen.getActivePlaylist(host) == null) {
                        return;
                    }
                    // The selected index is also offset by one from the playlist entry index.
                    entry = PlaylistScreen.getActivePlaylist(host).getEntry(host
                            .getSelectedIndex() - 1);
                    if (entry == null) {
                        return;
                    }
                    PlaylistScreen.getActivePlaylist(host).removeEntry(host
                            .getSelectedIndex() - 1);

                    path = entry.values[0];
                    AppCore m = AppCore.getInstance();
                    // When the removed entry is the one now current in the core, the core is
                    // refreshed so it does not keep the removed path.
                    if (m != null && m.getCurrent() != null
                            && m.getCurrent().values[0].equals(path)) {
                        m.refresh();
                    }
                }

                // A missing file shows an error dialog and returns, so the mode is not reset and
                // the dialog is not hidden here.
                if (!FileUtil.isFile(path)) {
                    PlaylistScreen.showDialogSimple(host, null,
                            StringTable.strings[113],
                            new String[] { StringTable.strings[195],
                            StringTable.strings[196] }, 2);
                    return;
                }

                PlaylistScreen.removeItemFromPlaylist(host, item);
                host.scrollToItem(item);
                // Unlike mode 2, this result replaces the flag rather than only setting it.
                dirtylist = PlaylistScreen.clearTrackTitle(host, path, null);
            }
        }

        // Mark the selected list as changed
        if (dirtylist) {
            ItemList2 list;
            // The selected list may be null; the post below is sent either way.
            if ((list = AppCore.getInstance().getSelectedList()) != null) {
                list.setDirty(true);
            }
            AppCore.getInstance().post(Settings.e);
        }
        // Mode is reset before the popup is hidden, on every path that reaches here.
        host.setMode(0);

        ((RootScreen) ((UiComponent) host).getParent())
            .hidePopup(PlaylistScreen.getDialog(host), Settings.r);
        PlaylistScreen.clearDialog(host, null);
    }
}
