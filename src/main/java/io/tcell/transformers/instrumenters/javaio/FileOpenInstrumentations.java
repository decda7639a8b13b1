/*
 * Puts a policy check in front of the private open methods of RandomAccessFile, FileInputStream,
 * FileOutputStream, ZipFile and UnixNativeDispatcher by registering code injections. Each injected
 * snippet loads JDKInstrumentationDelegate through the system class loader. It then calls the
 * delegate's fileOpen reflectively with the path, the calling class text and a mode word, and
 * cancels the open when the answer is Boolean.FALSE. The delegate's fileOpen is instrumented as
 * well, so a check runs from the JDK method through the delegate into the file access hook. The
 * constructor chooses the stream injections by JVM version before adding the version-independent
 * ones.
 */
package io.tcell.transformers.instrumenters.javaio;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class FileOpenInstrumentations extends InstrumentationList {

    /**
     * Both %s slots must be filled with statements that declare the variables mode and thisClass,
     * because the reflective call reads them. A null answer lets the open go on. Only FALSE prints
     * the path to stderr and runs the bare return, which suits void targets, so entries for
     * methods that return a value rewrite that return text.
     */
    private final String PAYLOAD_FOR_BEFORE_OPEN = "   %s   %s   java.lang.Class clz = Class.forName(\"io.tcell.transformers.instrumenters.functions.JDKInstrumentationDelegate\", true, ClassLoader.getSystemClassLoader());   java.lang.reflect.Method method = clz.getMethod(\"fileOpen\", new Class[]{java.lang.Object.class, java.lang.String.class, java.lang.String.class});   Boolean allowed = method.invoke(null, new Object[]{$1, thisClass, mode});   if (allowed != null &&  Boolean.FALSE.equals(allowed)) {        System.err.println(\"File open blocked by tCell security policy.  File: \" + $1);        return;   }";

    /**
     * The argument order follows the slots. With MODE_EXPRESSION_READ first, the snippet starts
     * with String mode = "Read"; followed by the class getter statement.
     */
    private String createPayloadBeforeOpen(String modeExpression, String classGetterExpression) {
        return String.format(PAYLOAD_FOR_BEFORE_OPEN, modeExpression, classGetterExpression);
    }

    private final String MODE_EXPRESSION_READ = " String mode = \"Read\";";
    private final String MODE_EXPRESSION_WRITE = " String mode = \"Write\";" ;
    /**
     * Tests the low bit of the second argument, the int mode of RandomAccessFile.open. An odd
     * value such as 1 or 3 gives Read, and an even one such as 2 gives ReadWrite.
     */
    private final String MODE_EXPRESSION_RANDOM_FILE_ACCESS = "String mode;"
        + "if (($2 & 1) == 1) {"
        + "    mode = \"Read\";"
        + "} else {"
        + "    mode = \"ReadWrite\";"
        + "}";

    /**
     * Reads this, so it fits only instance methods. The ZipFile and UnixNativeDispatcher entries
     * supply a class literal instead.
     */
    private final String CLASSGETTER_EXPRESSION_NONSTATIC = "java.lang.String thisClass = this.getClass().toString();";

    /**
     * For 1.7 each open body is replaced. The check runs first, and only an allowed call reaches
     * the appended tcell_wrapper_open call, which receives the original arguments. These
     * replacements are not wrapped in an exception handler.
     */
    private void addJava7Instrumentations() {
        //private void open(String name, int mode)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/RandomAccessFile")
            .setTargetMethod("open").isPrivateMethod()
            .setNativeInjection(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_RANDOM_FILE_ACCESS, CLASSGETTER_EXPRESSION_NONSTATIC) + "this.tcell_wrapper_open($1, $2);").replaceEntireMethod().build())
            .build());
        //private void open(String name)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/FileInputStream")
            .setTargetMethod("open").isPrivateMethod()
            .setNativeInjection(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_READ, CLASSGETTER_EXPRESSION_NONSTATIC) + "this.tcell_wrapper_open($1);").replaceEntireMethod().build())
            .build());
        //private void open(String name, boolean append)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/FileOutputStream")
            .setTargetMethod("open").isPrivateMethod()
            .setNativeInjection(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_WRITE, CLASSGETTER_EXPRESSION_NONSTATIC) + "this.tcell_wrapper_open($1, $2);").replaceEntireMethod().build())
            .build());
    }

    /**
     * Later versions keep the original body and insert the check before it inside an exception
     * handler, so the bare return leaves open before the original body runs.
     */
    private void addJava8Instrumentations() {
        //private void open(String name, int mode)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/RandomAccessFile")
            .setTargetMethod("open").isPrivateMethod()
            .injectBeforeMethod(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_RANDOM_FILE_ACCESS, CLASSGETTER_EXPRESSION_NONSTATIC)).wrapInExceptionHandler().build())
            .build());
        //private void open(String name, boolean append)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/FileOutputStream")
            .setTargetMethod("open").isPrivateMethod()
            .injectBeforeMethod(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_WRITE, CLASSGETTER_EXPRESSION_NONSTATIC)).wrapInExceptionHandler().build())
            .build());
        //private void open(String name)
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/io/FileInputStream")
            .setTargetMethod("open").isPrivateMethod()
            .injectBeforeMethod(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_READ, CLASSGETTER_EXPRESSION_NONSTATIC)).wrapInExceptionHandler().build())
            .build());

    }

    /**
     * After the version choice, ZipFile.open is replaced, with its return rewritten into an
     * IOException throw. UnixNativeDispatcher gets a prefix built from the exception-wrapped
     * snippet's text, with return swapped for a flag. That flag is declared outside the wrapped
     * code so the UnixException throw that tests it can still see it.
     */
    public FileOpenInstrumentations()
    {
        String majorJVMVersion = System.getProperty("java.specification.version");
        // Only the exact text 1.7 selects the replacement path; 1.8, 11 or any other value falls
        // to default.
        switch(majorJVMVersion) {
        case "1.7":
            addJava7Instrumentations(); break;
        default:
            addJava8Instrumentations(); break;
        }
        //java.util.zip.ZipFile
        //private native long open(String name, int mode, long lastModified, boolean usemmap) throws IOException;
        //open returns a handle, so a blocked open throws the IOException it declares.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/util/zip/ZipFile")
            .setTargetMethod("open").isPrivateMethod()
            .setNativeInjection(CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_READ, "java.lang.String thisClass = java.util.zip.ZipFile.class.toString();" )
                .replace("return;", "throw new java.io.IOException(\"File open blocked by tCell security policy\");") + "return tcell_wrapper_open($1, $2, $3, $4);").replaceEntireMethod().build())
            .build());

        //sun.nio.fs.UnixNativeDispatcher open
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("sun/nio/fs/UnixNativeDispatcher")
            .setTargetMethod("open").isPrivateMethod()
            // open returns a file descriptor, so a blocked open throws EACCES (13) as a refused one
            // does, after the exception handler.
            .injectBeforeMethod(CodeInjection.Builder.withPayload("boolean tcellBlocked = false;" + CodeInjection.Builder.withPayload(createPayloadBeforeOpen(MODE_EXPRESSION_READ, "java.lang.String thisClass = sun.nio.fs.UnixNativeDispatcher.class.toString();" ) ).wrapInExceptionHandler().build()
                .getCodeToInject().replace("return;", "tcellBlocked = true;") + "if (tcellBlocked) { throw new sun.nio.fs.UnixException(13); }").build())
            .build());
        //The delegate asks the file access hook whether the open is allowed; false blocks it.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/tcell/transformers/instrumenters/functions/JDKInstrumentationDelegate")
            .setTargetMethod("fileOpen")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(PAYLOAD_FOR_BEFORE_READOPEN_DELEGATE).wrapInExceptionHandler().build())
            .build());
    }

    /**
     * Although declared after the constructor, this field is initialised before the constructor
     * body runs, as all instance initialisers are. When the hook is enabled, the first argument
     * becomes a path: a String is used as is, any other object goes through toString, and null
     * becomes the text null. Only a FALSE from onOpen returns false; a disabled hook, a null
     * result or TRUE all reach return true.
     */
    private final String PAYLOAD_FOR_BEFORE_READOPEN_DELEGATE = "if (" + Hook.FileAccess.invokeEnablementHint() + ") {"
    + "    java.lang.String path;"
    + "    if ($1 != null && $1 instanceof java.lang.String) {"
    + "         path = $1;"
    + "    }"
    + "    else if ($1 != null) {"
    + "         path = $1.toString();"
    + "    }"
    + "    else {"
    + "         path = \"null\";"
    + "    }"
    + "    Boolean allowed = (Boolean) " + Hook.FileAccess.invoke("onOpen", "path", "$2", "$3")
    + "    if (allowed != null &&  Boolean.FALSE.equals(allowed)) {"
    + "        return allowed.booleanValue();"
    + "    }"
    + "}"
    + "return true;";
}
