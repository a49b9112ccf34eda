/*
 * Creates data sources and processors through a class reached by reflection. loadMethods looks up
 * its static methods using the parameter types in MediaLocator.type and DataSource.type. Each call
 * passes the wrapped argument's instance and wraps the object that comes back.
 */
package galtalix.media;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Manager {

   static Class type;

   static Method m_createDataSource;
   static Method m_createProcessor;

   static void loadMethods() throws NoSuchMethodException
      {
      m_createDataSource = type.getMethod("createDataSource",new Class[]{MediaLocator.type});
      m_createProcessor = type.getMethod("createProcessor",new Class[]{DataSource.type});
      }

   public static DataSource createDataSource(MediaLocator locator)
      throws IOException, NoDataSourceException
      {
      try {
         return DataSource.create(
               m_createDataSource.invoke(null,new Object[]{locator.instance}));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         {
         // The target's own exception is unwrapped: an IOException is rethrown as it is, and one
         // of the type in NoDataSourceException.type is rewrapped as that checked exception.
         // Anything else becomes a RuntimeException holding the reflection wrapper.
         Throwable t = e.getTargetException();
         if (t instanceof IOException)
            throw (IOException)t;
         if (NoDataSourceException.type.isInstance(t))
            throw new NoDataSourceException(t);
         throw new RuntimeException(e);
         }
      }

   public static Processor createProcessor(DataSource source)
      throws IOException, NoProcessorException
      {
      try {
         return new Processor(
               m_createProcessor.invoke(null,new Object[]{source.instance}));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         {
         // This is the same unwrapping as in createDataSource, with NoProcessorException in place
         // of NoDataSourceException.
         Throwable t = e.getTargetException();
         if (t instanceof IOException)
            throw (IOException)t;
         if (NoProcessorException.type.isInstance(t))
            throw new NoProcessorException(t);
         throw new RuntimeException(e);
         }
      }
}
