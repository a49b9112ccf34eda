/*
 * DataSource wrapper that DataSource.create picks for push-buffer sources. It exposes their
 * streams as wrappers.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PushBufferDataSource extends DataSource {

   static Class type;

   static Method m_getStreams;

   static void loadMethods() throws NoSuchMethodException
      {
      m_getStreams = type.getMethod("getStreams",MediaLoader.no_parms);
      }

   PushBufferDataSource(Object x) { super(x); }

   public PushBufferStream[] getStreams()
      {
      try {
         // Makes one wrapper per library stream, in the same order, so an empty array gives an
         // empty result.
         Object[] t = (Object[])m_getStreams.invoke(instance,MediaLoader.no_args);
         PushBufferStream[] it = new PushBufferStream[t.length];
         for (int i = 0; i < it.length; i++)
            it[i] = new PushBufferStream (t[i]);
         return it;
         }
      catch(IllegalAccessException e)
         {
         throw new RuntimeException(e);
         }
      catch(InvocationTargetException e)
         {
         throw new RuntimeException(e);
         }
      }
}
