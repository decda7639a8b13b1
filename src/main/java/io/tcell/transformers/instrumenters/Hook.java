/*
 * Names each agent service class that generated code calls, and turns a method name plus argument
 * expressions into call source for that class. Every method delegates to SourceGen with the
 * constant's class name. The constant chosen fixes the target class, and the method chosen fixes
 * the form of the call.
 */
package io.tcell.transformers.instrumenters;

public enum Hook {

	AppConfig("io.tcell.transformers.instrumenters.functions.AppConfig"),
	AppSensor("io.tcell.transformers.instrumenters.functions.AppSensorFunctions"),
	AddJsAgentScript ("io.tcell.transformers.instrumenters.functions.AddJsAgentScriptFunctions"),

	RequestStateRepo ("io.tcell.transformers.instrumenters.functions.RequestStateRepo"),
	AppRoutes ("io.tcell.transformers.instrumenters.functions.AppRoutes"),
	Login ("io.tcell.transformers.instrumenters.functions.LoginService"),
	Canaries ("io.tcell.transformers.instrumenters.functions.CanariesSensorFunctions"),
	Metrics("io.tcell.transformers.instrumenters.functions.MetricsHook"),
	InstrumentationExceptionHook("io.tcell.transformers.instrumenters.functions.InstrumentationExceptionHook"),
	ServletChainHook("io.tcell.transformers.instrumenters.functions.ServletChainHook"),
	Patches ("io.tcell.transformers.instrumenters.functions.Patches"),
	Headers ("io.tcell.transformers.instrumenters.functions.Headers"),
	HTTPRedirect("io.tcell.transformers.instrumenters.functions.HTTPRedirect"),	
	ServerAgent ("io.tcell.transformers.instrumenters.functions.ServerAgent"),
	Diagnostics ("io.tcell.transformers.instrumenters.functions.Diagnostics"),

	FileAccess("io.tcell.transformers.instrumenters.functions.FileAccess"),

	CommandInjection("io.tcell.transformers.instrumenters.functions.CommandInjection"),
	
	ClassLoader ("io.tcell.transformers.instrumenters.functions.ClassLoaderService"),

	Log ("io.tcell.transformers.instrumenters.functions.LogService")
	;
	
	
	
	private String className;
	Hook(String className){
		this.className=className;
	}
	public String invokeEnablementHint() {
		return SourceGen.invokeServiceEnablementHint(getClassName());
	}
	/**
	 * The args are source expressions, not values; AddJsAgentScriptInjections passes strings such
	 * as "$2" and "tcellWebAppLoader".
	 */
	public String invoke(String method, String ... args) {
		return SourceGen.serviceInvoke(getClassName(), method, args);
	}
	
	public String invokeNoSemicolon(String method, String ... args) {
		return SourceGen.serviceInvokeNoSemicolon(getClassName(), method, args);
	}
	/**
	 * Its result serves as an if-condition in generated code, as in beforeInjection.
	 */
	public String invokeReturnBoolean(String method, String ... args) {
		return SourceGen.serviceInvokeReturnBoolean(getClassName(), method, args);
	}

	/**
	 * CodeInjection's exception handler reports through this form rather than through invoke.
	 */
	public String slowInvoke(String method, String ... args) {
		return SourceGen.invoke(getClassName(), method, args);
	}
	
	public String getClassName() {
		return className;
	}
}
