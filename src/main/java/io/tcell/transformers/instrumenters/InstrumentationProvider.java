/*
 * Exposes the instrumentation that an implementing provider carries.
 */
package io.tcell.transformers.instrumenters;

public interface InstrumentationProvider {

	public TCellInstrumentation getTCellInstrumentation();
	
}
