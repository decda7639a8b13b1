package io.tcell.transformers.instrumenters.response;

import io.tcell.transformers.instrumenters.InstrumentationList;

/**
 * Registers no instrumentation; it inherits an empty list from the base type.
 */
public class JavaxTestInstrumentationList extends InstrumentationList {
}
