/*
 * Wraps a library media format. create maps an object to the most specific of Format, VideoFormat,
 * RGBFormat or YUVFormat.
 */
package galtalix.media;

public class Format extends MediaObject {

   static Class type;

   static void loadMethods() throws NoSuchMethodException,
                                    NoSuchFieldException {
      }

   static Format create(Object x)
      {
      // For example, a library RGB format matches VideoFormat.type, then RGBFormat.type, and comes
      // back as an RGBFormat.
      if (VideoFormat.type.isInstance(x))
         {
         if (RGBFormat.type.isInstance(x)) return new RGBFormat(x);
         if (YUVFormat.type.isInstance(x)) return new YUVFormat(x);
         return new VideoFormat(x);
         }
      return new Format(x);
      }

   Format(Object x) { super(x); }

}
