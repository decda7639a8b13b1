/*
 * Turns a source payload into the final text to insert, choosing one of three forms at build time:
 * a try/catch wrapper, a braced block for a replaced method body, or the payload unchanged. The
 * exception wrapper wins when both flags are set. Only that wrapper runs ClassLoadOptimizer, which
 * hoists repeated Class.forName lookups into locals declared before the payload.
 */
package io.tcell.transformers.instrumenters;

import io.tcell.transformers.instrumenters.functions.CommonFunctions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CodeInjection {

	private String codeToInject;
	
	private CodeInjection(Builder codeInjectionBuilder) {
		this.codeToInject=codeInjectionBuilder.buildResult;
	}
	
	public String getCodeToInject() {
		return codeToInject;
	}
	
	
	
	public static class Builder{
		
		/**
		 * This label appears only in the DEBUG printout; setErrorLabel turns "x" into "[x]".
		 */
		private String errorLabel = "";
		private String coreInjectionLogic;
		private boolean wrapInExceptionHandler;
		private boolean entireMethod;
		private boolean wrapInFinallyBlock;
		private String buildResult;
		
		Builder(String code){
			this.coreInjectionLogic=code;
		}
		
		public static Builder withPayload(String code) {

			return new Builder(code);
		}
		
		public Builder setErrorLabel(String label) {
			errorLabel="["+label+"]";
			return this;
		}
		
		public Builder wrapInExceptionHandler() {
			this.wrapInExceptionHandler=true;
			return this;
		}
		
		public Builder replaceEntireMethod() {
			this.entireMethod=true;
			return this;
		}
		
		public CodeInjection build() {
			
			if(wrapInExceptionHandler) {
				StringBuilder sb=new StringBuilder();
				sb.append("try {");
					sb.append(new ClassLoadOptimizer().optimize(coreInjectionLogic));
				sb.append("} catch(Exception wrapException) {");
					sb.append("try {");

						// When the exception has no message, the cause's message is used instead,
						// or a note naming the cause's class if that is null too.
						sb.append("String msg = wrapException.getMessage();");
						sb.append("if (msg == null && (wrapException.getCause() != null)) {");
						sb.append("msg = wrapException.getCause().getMessage() == null ? \"null (with cause \" + wrapException.getCause().getClass().getName() + \")\": wrapException.getCause().getMessage();");
						sb.append("}");
						// Embeds the unoptimized payload, with its quotes escaped, so the report
						// shows which injected code failed.
						sb.append("msg += \" : (in code " + coreInjectionLogic.replace("\"", "\\\"") + ")\";");

						sb.append(Hook.InstrumentationExceptionHook.slowInvoke("reportException", "wrapException.getClass().getName()", "msg", "wrapException.getStackTrace()"));

					// An Exception raised while reporting is swallowed here, so it does not escape
					// the generated catch block.
					sb.append("} catch(Exception wrapException2) {}");
					if(CommonFunctions.DEBUG) {
						sb.append("System.err.println(\"[tcell]"+errorLabel+" ***TCELL Exception***\");");
						sb.append("System.err.println(wrapException); wrapException.printStackTrace();");
					}
				sb.append("}");
				buildResult=sb.toString();
			}else if (entireMethod) {
				// The braces turn the payload into a single block, as a whole method body
				// requires.
				StringBuilder reporting = new StringBuilder("{ ");
				reporting.append(coreInjectionLogic);
				reporting.append(" }");
				buildResult=reporting.toString();
			} else {
				buildResult=coreInjectionLogic;
			}
			return new CodeInjection(this);
		}

	}
	static class ClassLoadOptimizer {
		// save common class loads into local variables to avoid typical multiple class lookups
		private String prefixPattern = "Class.forName(\"";
		private String suffixPattern = "\", true, ClassLoader.getSystemClassLoader())";

		HashMap<String, AtomicInteger> counter = new HashMap<>();
		
		private void count(String code) {
			// Starting at minus the suffix length makes the first search begin at index 0. Each
			// later search resumes just after the last suffix found.
			int lastn = -suffixPattern.length();
			int n;
			while( (n=code.indexOf(prefixPattern,lastn+suffixPattern.length())) > 0) {
				lastn = code.indexOf(suffixPattern, n+prefixPattern.length());
				if(lastn<0) {
					break;
				}
				// The class name between the quotes, such as a.b.Foo, becomes the count key.
				String key = code.substring(n+prefixPattern.length(), lastn);
				AtomicInteger c = counter.get(key);
				if(c==null) {
					counter.put(key, new AtomicInteger(1));
				}else {
					c.incrementAndGet();
				}
			}
		}
		
		public String optimize(String code) {
			count(code);
			StringBuilder builder = new StringBuilder();
			// method locals must be unique
			HashSet<String> simpleNameSet = new HashSet<>();
			for(Map.Entry<String, AtomicInteger> e : counter.entrySet()) {
				// Only names loaded more than once are hoisted. For example, a.b.Foo seen twice
				// yields one "Class Foo_class = Class.forName(...);", and both calls become
				// Foo_class. A second repeated Foo from another package gets Foo1_class, with the
				// order depending on HashMap iteration.
				if(e.getValue().get()>1) {
					String simpleName = e.getKey().substring(e.getKey().lastIndexOf(".")+1);
					String manufacturedName = simpleName +"_class";
					int attempt=1;
					while(simpleNameSet.contains(manufacturedName)) {
						manufacturedName = simpleName +(attempt++)+"_class";						
					}
					simpleNameSet.add(manufacturedName);
					String classLoadStatement = prefixPattern + e.getKey() + suffixPattern;
					builder.append("Class ").append(manufacturedName).append(" = ").append(classLoadStatement).append(";");
					// The java.lang. qualifier is stripped first, so such calls become the bare
					// variable rather than java.lang.Foo_class.
					code = code.replace( "java.lang."+classLoadStatement, classLoadStatement);
					code = code.replace( classLoadStatement, manufacturedName);
				}
			}
			return builder.toString() + code;
		}
	}
	
}
