/*
 * Accumulates instrumentations in insertion order. Every overload of addInstrumentation ends in
 * the single-item add, so duplicates are kept.
 */
package io.tcell.transformers.instrumenters;

import java.util.ArrayList;
import java.util.List;

public class InstrumentationList {

	private List<TCellInstrumentation> instrumentations;
	
	public InstrumentationList() {
		instrumentations= new ArrayList<TCellInstrumentation>();
	}
	/**
	 * Copies the elements, so later changes to the passed list are not reflected here.
	 */
	public InstrumentationList(List<TCellInstrumentation> instrumentations){
		this();
		addInstrumentation(instrumentations);
	}
	
	public void addInstrumentation(TCellInstrumentation instrumentation) {
		instrumentations.add(instrumentation);
	}
	
	public void addInstrumentation(TCellInstrumentation[] instrumentations) {
		for(TCellInstrumentation instrumentation:instrumentations) {
			addInstrumentation(instrumentation);
		}
	}
	
	public void addInstrumentation(List<TCellInstrumentation> instrumentations) {
		for(TCellInstrumentation inst: instrumentations) {
			addInstrumentation(inst);
		}
	}
	
	public void addInstrumentation(InstrumentationList instrumentationList) {
		addInstrumentation(instrumentationList.getInstrumentations());
	}
	
	/**
	 * Returns the internal list itself, so changes made through it alter this collection.
	 */
	public List<TCellInstrumentation>getInstrumentations(){
		return instrumentations;
	}
}
