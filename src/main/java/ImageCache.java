/*
 * Caches decoded images by resource path in two hashtables: a current one and an older one kept
 * after a rotation. getImage looks an image up through loadImage, which checks the older table
 * first, and stores any found or newly decoded image in the current table, so entries found only
 * in the older table move into it. resetCache picks the rotation: case 1 keeps the current table
 * as the older one, case 2 drops the older table, and any other value drops it and empties the
 * current one.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  private static Hashtable oldCache = null;
  private static Hashtable cache = new Hashtable();
  
  public static Image getImage(String resourcePath, boolean oldCacheFirst)
  {
    Image img = null;
    if ((img = loadImage(resourcePath, oldCacheFirst)) != null)
      cache.put(resourcePath, img);
    return img;
  }
  
  public static Image loadImage(String resourcePath, boolean oldCacheFirst)
  {
    if (resourcePath == null)
      return null;
    Image img = null;
    if (oldCache != null) img = (Image)oldCache.get(resourcePath);
    if (img == null) img = (Image)cache.get(resourcePath);
    if (img == null)
    {
      // Estimates one full-screen image at four bytes a pixel, e.g. 240x320 gives 307200 bytes;
      // below that much free memory, the older table is released before decoding.
      int imageSize = Display2.getInstance().getWidth() * Display2.getInstance().getHeight() << 2;
      if (Runtime.getRuntime().freeMemory() < imageSize) oldCache = null;
      
      InputStream is = null;
      try
      {
        // Only the text after the last '|' names the archive entry; a path with no '|' is used
        // whole because lastIndexOf gives -1.
        if ((oldCacheFirst) && (SkinLoader.skinFile != null)) {
          is = new ByteArrayInputStream(SkinLoader.skinFile.readEntry(resourcePath.substring(resourcePath.lastIndexOf('|') + 1)));
        } else {
          is = SkinLoader.openResource(resourcePath);
        }
        img = Image.createImage(is);
      }
      catch (Throwable e) {}
      
      try
      {
        is.close();
      } catch (Exception e) {}
    }
    return img;
  }
  
  public static void resetCache(int cacheRotationType)
  {
    switch (cacheRotationType) {
    case 1: 
      oldCache = cache;
      cache = new Hashtable();
      break;
    case 2: 
      oldCache = null;
      break;
    case 0: default: 
      oldCache = null;
      cache.clear();
    }
  }
  
  public static void removeImage(Object resourcePath)
  {
    if (resourcePath == null) return;
    if (oldCache != null) oldCache.remove(resourcePath);
    if (cache != null) { cache.remove(resourcePath);
    }
  }
}
