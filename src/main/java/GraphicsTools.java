/*
 * Loads images through a cache that loadImageSet fills from one packed resource, and picks a
 * platform-specific subclass by reflection for drawing translucent rectangles. loadImage finds
 * packed images only after loadImageSet has run. Otherwise it reads each resource file on its own
 * and does not store the result.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GraphicsTools
{
  private static GraphicsTools instance = null;
  private static String[] toolClassNames =
    { "NokiaTools", "GenericTools" };
  private static Hashtable imageCache = new Hashtable();
  
  private static Random random = new Random();


  public static GraphicsTools getInstance()
  {
    // Tries NokiaTools first, then GenericTools. If neither can be created, instance stays null
    // and creation is attempted again on the next call.
    if (instance == null)
      instance = (GraphicsTools)createFirstAvailable(toolClassNames);
    return instance;
  }

  public abstract void fillTranslucentRect(Graphics g,
                                           int x, int y, int w, int h,
                                           int color);

  /**
   * Repeats read() until len bytes arrive or the stream ends; an early end leaves the buffer
   * partly filled without an exception.
   */
  public static void readFully(DataInputStream in, byte[] b, int len)
      throws IOException
  {
    int l = 0;
    int off = 0;
    do
    {
      l = in.read(b, off, len);
      if (l != -1)
      {
        off += l;
        len -= l;
      }
    }
    while (len > 0 && l != -1);
  }

  public static Image loadImage(String resourceName)
  {
    Image image = (Image) imageCache.get(resourceName);
    // A cache miss loads from the resource without caching it, and an IOException leaves the
    // result null.
    if (image == null)
    {
      try
      {
        image = Image.createImage(resourceName);
      } catch (IOException e)
      {
      }
    }
    return image;
  }

  public static void cacheImage(String resourceName, Image image)
  {
    imageCache.put(resourceName, image);
  }

  public static void loadImageSet(String packName, GameLoop gameLoop)
  {
    DataInputStream in
        = new DataInputStream(gameLoop.getClass().getResourceAsStream(packName));
    try
    {
      // The pack is a short count, then for each image a UTF name, a short byte length and that
      // many bytes. Any exception ends loading, but images already cached stay available.
      short numImages = in.readShort();
      for (int i = 0; i < numImages; i++)
      {
        String resourceName = in.readUTF();
        short dataLength = in.readShort();
        byte[] data = new byte[dataLength];
        readFully(in, data, dataLength);
        cacheImage(resourceName,
                       Image.createImage(data, 0, dataLength));
        // Progress is reported before reaching 100, e.g. 4 images report 0, 25, 50 and 75.
        gameLoop.setLoadProgress(100 * i / numImages);
      }
    }
    catch (Exception e) {
    }
    finally
    {
      try { in.close(); } catch (Exception e) { }
    }
  }

  static Object createFirstAvailable(String[] classNames)
  {
    for (int i = 0; i < classNames.length; i++)
    {
      try
      {
        // Needs a public no-argument constructor; any failure, including a missing class, moves on
        // to the next name.
        return(Class.forName(classNames[i])).newInstance();
      } catch (Exception e)
      {}
    }
    return null;
  }
}
