/*
 * Shared, stateless consumer that discards every value it gets; it is used where only the error,
 * completion and subscribe callbacks matter.
 */
package app.ixviria.screens;

import io.reactivex.functions.Consumer;

public final class ResponseIgnoringConsumer implements Consumer {
   public static final ResponseIgnoringConsumer INSTANCE = new ResponseIgnoringConsumer();

   @Override
   public final void accept(Object response) {
      // The response needs no handling
   }
}
