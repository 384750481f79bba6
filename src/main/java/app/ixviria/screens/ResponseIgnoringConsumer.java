package app.ixviria.screens;

import g.b.d0.d_2;

public final class ResponseIgnoringConsumer implements d_2 {
   /**
    * Shared stateless instance for calls where only completion and errors matter.
    */
   public static final ResponseIgnoringConsumer INSTANCE = new ResponseIgnoringConsumer();

   @Override
   public final void accept(Object response) {
      // The response needs no handling
   }
}
