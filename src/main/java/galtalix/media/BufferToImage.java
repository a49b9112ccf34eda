/*
 * Builds a javax.media.util BufferToImage by reflection from the library object inside a
 * VideoFormat wrapper. The wrapper adds no operations of its own.
 */
package galtalix.media;

import java.lang.reflect.Constructor;

public class BufferToImage extends MediaObject{

   static Class type;
   
   static Constructor m_construct;

   static void loadMethods() throws NoSuchMethodException
      {
      // Needs VideoFormat.type to be set already. MediaLoader.load sets every type before it runs
      // any loadMethods.
      m_construct = type.getConstructor(new Class[]{VideoFormat.type});
      }

   BufferToImage(Object x) { super(x); }   
   
   public BufferToImage(VideoFormat format)
      {
      super(null);
      try { instance = m_construct.newInstance(new Object[]{format.instance}); }
      catch(Exception e) { throw new RuntimeException(e); }
      }
}
