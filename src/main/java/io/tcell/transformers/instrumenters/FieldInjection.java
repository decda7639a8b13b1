/*
 * Immutable holder for the type, name and initializer source of a field to add to a class. Its
 * Builder keeps these values in public fields, so a caller can change them between create and
 * build.
 */
package io.tcell.transformers.instrumenters;

public class FieldInjection {
	
	public final String type;
	public final String name;
	public final String initializer;
	
	private FieldInjection(String type, String name, String initializationCode) {
		this.type=type;
		this.name=name;
		this.initializer=initializationCode;
	}
	
	public static class Builder{
		
		public String type;
		public String name;
		public String initializationCode;
		
		private Builder(String type, String name, String initializationCode) {
			this.type=type;
			this.name=name;
			this.initializationCode=initializationCode;
		}
		
		public static Builder create(String type, String name, String initializationCode) {
			return new Builder(type, name, initializationCode);
		}
		
		public FieldInjection build() {
			return new FieldInjection(type,name,initializationCode);
		}
	}
}
