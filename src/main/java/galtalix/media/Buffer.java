/*
 * Wraps a javax.media Buffer that is reached only through reflection on the class MediaLoader
 * stored in type. MediaLoader must set type and m_getData before any Buffer is created or read.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Buffer extends MediaObject{

   static Class type;
   
   static Method m_getData;
   
   static void loadMethods() throws NoSuchMethodException
      {
      // Needs type to be set already; if it is null, this line throws NullPointerException.
      m_getData = type.getMethod("getData",MediaLoader.no_parms);      
      }

   Buffer(Object x)
      {
      super(x);
      }   
   
   public Buffer()
      {
      super(null);
      try {
         // Builds the library object with its public no-argument constructor. Any failure is
         // rethrown as an unchecked exception.
         instance = type.newInstance();
      } catch(Exception e) { throw new RuntimeException(e); }
      }
   
   public Object getData() 
      {
      try {
         // Hands back the library's data object as it is, without casting or wrapping it.
         return m_getData.invoke(instance,MediaLoader.no_args);
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   }
