package io.tcell.transformers.instrumenters.netty;

import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.netty.feature.ResponseHeaderInstrumentation;

/**
 * Instrumentation for the netty request/response framework
 *
 */
public class NettyInstrumentation extends InstrumentationList {

  /**
   * Netty support registers only the response header feature, for Netty 4.x encoders.
   */
  public NettyInstrumentation() {

    // Applying Response Headers
    addInstrumentation(new ResponseHeaderInstrumentation());


  }




}
