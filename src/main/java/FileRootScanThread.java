/*
 * Rebuilds the library from every file system root on a background thread. It then sorts the list,
 * resets the browse position and closes the message dialog. When keepExisting is false, the
 * library is cleared first and its index is rebuilt. When it is true, the roots are added to the
 * entries already there.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class FileRootScanThread extends Thread {
   private AppCore core;
   private final boolean keepExisting;

   FileRootScanThread(AppCore core, boolean keepExisting) {
      this.core = core;
      this.keepExisting = keepExisting;
   }

   public final void run() {
      if (!this.keepExisting) {
         AppCore.getLibrary(this.core).clear();
      }

      Enumeration roots = FileSystemRegistry.listRoots();

      while(roots.hasMoreElements()) {
         String root = (String)roots.nextElement();
         AppCore.addRootEntry(this.core, "file:///" + root, this.keepExisting);
      }

      AppCore.getLibrary(this.core).setDirty(true);
      if (!this.keepExisting) {
         AppCore.getLibrary(this.core).rebuildIndex();
      }

      FileUtil.sortFileList(AppCore.getLibrary(this.core));
      AppCore.getMessageDialog(this.core).setText(StringTable.strings[110]);
      AppCore.getMessageDialog(this.core).setMode(1);
      // The item count is taken after sorting, and the browse index restarts at 0.
      Settings.itemCount = AppCore.getLibrary(this.core).size();
      Settings.itemIndex = 0;
      AppCore.finishLoading(this.core);
      AppCore.getMessageDialog(this.core).remove();
   }
}
