/*
 * Event wrappers whose EventObject source is the library event itself. create picks the wrapper
 * subclass.
 */
package galtalix.media;

import java.util.EventObject;

public class ControllerEvent extends EventObject
   {

   static Class type;
   static void loadMethods() throws NoSuchMethodException {}

   static ControllerEvent create(Object inst)
      {
      // Only RealizeCompleteEvent.type gets its own wrapper. Any other object becomes a plain
      // ControllerEvent, and a null one makes EventObject throw IllegalArgumentException.
      if (RealizeCompleteEvent.type.isInstance(inst))
         return new RealizeCompleteEvent(inst);
      return new ControllerEvent(inst);
      }

   ControllerEvent(Object inst)
      { super(inst); }
   }
