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
     * Deletes the files of the checked items, or of the selected item, that exist,
     * takes them out of the lists and closes the dialog.
     */
    public final void run() {
        Track entry;
        boolean listChanged = false;

        // Mode 2 handles every checked item of the list
        if (host.getMode() == 2) {
            // Row 0 is skipped, so list index n maps to playlist entry n - 1.
            for (int index = 1; index < host.getItemCount(); index++) {
                ListItem2 item = host.getItem(index);
                if (item != null && item.isPressed() && item.isDirty()) {
                    String path;
                    if (PlaylistScreen.currentUrlOf(host).startsWith("file:///")) {
                        path = PlaylistScreen.currentUrlOf(host) + item.getText();
                    } else {
                        if (PlaylistScreen.playlistOf(host) == null) {
                            continue;
                        }
                        entry = PlaylistScreen.playlistOf(host).getAt(index - 1);
                        if (entry == null) {
                            continue;
                        }
                        // The entry is removed from the playlist only when its file is there to be
                        // deleted, as its row is; a missing file's entry stays, so later rows still
                        // map to their own entries.
                        if (FileUtil.isFile(entry.tags[0])) {
                            PlaylistScreen.playlistOf(host).removeAt(index - 1);
                        }

                        path = entry.tags[0];
                    }

                    // A closed dialog stops the loop, so rows not yet reached stay untouched.
                    if (PlaylistScreen.dialogOf(host) == null) {
                        break;
                    }

                    // The dialog shows the row being handled while the loop runs.
                    PlaylistScreen.dialogOf(host).setItems(new String[] {
                            StringTable.strings[191], item.getText()});
                    PlaylistScreen.dialogOf(host).remove();

                    // Only rows whose file exists are scrolled to and cleared.
                    if (FileUtil.isFile(path)) {
                        FileUtil.delete(path);
                        host.removeItem(item);
                        if (PlaylistScreen.removeFromLibrary(host, path, null)) {
                            listChanged = true;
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
            if (item != null && item.isPressed()) {
                String path;
                if (PlaylistScreen.currentUrlOf(host).startsWith("file:///")) {
                    path = PlaylistScreen.currentUrlOf(host) + item.getText();
                } else {
                    if (PlaylistScreen.playlistOf(host) == null) {
                        return;
                    }
                    // The selected index is also offset by one from the playlist entry index.
                    entry = PlaylistScreen.playlistOf(host).getAt(host
                            .getSelectedIndex() - 1);
                    if (entry == null) {
                        return;
                    }
                    // As in mode 2, the entry goes only when its file is there to be deleted.
                    if (FileUtil.isFile(entry.tags[0])) {
                        PlaylistScreen.playlistOf(host).removeAt(host
                            .getSelectedIndex() - 1);
                    }

                    path = entry.tags[0];
                    AppCore core = AppCore.getInstance();
                    // When the removed entry is the one now current in the core, the core is
                    // refreshed so it does not keep the removed path.
                    if (core != null && core.getCurrentTrack() != null
                            && core.getCurrentTrack().tags[0].equals(path)) {
                        core.markCurrentRemoved(true);
                    }
                }

                // A missing file shows an error dialog and returns, so the mode is not reset and
                // the dialog is not hidden here.
                if (!FileUtil.isFile(path)) {
                    PlaylistScreen.showDialogFor(host, null,
                            StringTable.strings[113],
                            new String[] { StringTable.strings[195],
                            StringTable.strings[196] }, 2);
                    return;
                }

                PlaylistScreen.adjustPlayIndex(host, item);
                FileUtil.delete(path);
                host.removeItem(item);
                // Unlike mode 2, this result replaces the flag rather than only setting it.
                listChanged = PlaylistScreen.removeFromLibrary(host, path, null);
            }
        }

        // Mark the selected list as changed
        if (listChanged) {
            ItemList2 list;
            // The selected list may be null; the post below is sent either way.
            if ((list = AppCore.getInstance().getPlayingList()) != null) {
                list.setDirty(true);
            }
            AppCore.getInstance().post(AppCore.LIST_CHANGED);
        }
        // Mode is reset before the popup is hidden, on every path that reaches here.
        host.setMode(0);

        ((CoverScreen) host.getParent())
            .hidePopup(PlaylistScreen.dialogOf(host), Settings.animate);
        PlaylistScreen.clearDialog(host, null);
    }
}
