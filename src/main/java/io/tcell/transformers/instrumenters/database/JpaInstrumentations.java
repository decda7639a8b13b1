/*
 * Registers instrumentation that hands JPA entities to the DataExposure hook: entity constructors
 * trigger entityCreated, and results of JPA Query and Spring Data Repository lookups trigger
 * entityAccessed. Each payload is Java source text, runs only when the enablement hint is set, and
 * is wrapped in an exception handler. The JPA Access annotation and AccessType constants are
 * looked up by name inside each payload rather than referenced directly.
 */
package io.tcell.transformers.instrumenters.database;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JpaInstrumentations extends InstrumentationList {
    /**
     * Source text spliced into each payload: it loads the JPA Access annotation and the FIELD and
     * PROPERTY constants of AccessType by name and swallows any lookup failure, leaving the
     * variables null; entityCreated and entityAccessed return at once when the Access class
     * arrives as null.
     */
    private final String CHECK_JPA_CLASSES = " Class j_p_Access = null;  Enum _PROPERTY_  = null;  Enum _FIELD_ = null;  try {       Class j_p_AccessType = Class.forName(\"javax.persistence.AccessType\");      j_p_Access = Class.forName(\"javax.persistence.Access\");      _FIELD_ = Enum.valueOf(j_p_AccessType, \"FIELD\");       _PROPERTY_ = Enum.valueOf(j_p_AccessType, \"PROPERTY\");   } catch (Exception e) { } ";

    public JpaInstrumentations() {
        // Shared by the query and repository hooks; $_ stands for the value the instrumented
        // method returned, which entityAccessed accepts as either one entity or an Iterable of
        // them.
        String inspectEntityReturnPayload =
                "if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                        CHECK_JPA_CLASSES +
                        Hook.DataExposure.invoke("entityAccessed", "$_",
                                "javax.persistence.Entity.class", "javax.persistence.Transient.class",
                                "j_p_Access", "_PROPERTY_", "_FIELD_",
                                "new Class[] { javax.persistence.Id.class, javax.persistence.EmbeddedId.class }") +
                        "}";

        // Targets classes carrying the Entity annotation and runs after every constructor, passing
        // getClass() so entityCreated can run discovery on the constructed entity's class.
        addInstrumentation(
                TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Annotation)
                        .addTargetClassName("javax.persistence.Entity")
                        .setAfterAllConstructorsInjection(CodeInjection.Builder
                                .withPayload("if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                        CHECK_JPA_CLASSES +
                                        Hook.DataExposure.invoke("entityCreated", "getClass()",
                                                "javax.persistence.Entity.class", "javax.persistence.Transient.class",
                                                "j_p_Access", "_PROPERTY_", "_FIELD_",
                                                "new Class[] { javax.persistence.Id.class, javax.persistence.EmbeddedId.class } ") + "}")
                                .wrapInExceptionHandler()
                                .build())
                        .build()

        );


        // getSingleResult returns one entity and getResultList a list, and both feed the same
        // payload, which is why entityAccessed handles single objects and iterables alike.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("javax.persistence.Query")
                .addTargetMethod("getSingleResult").addTargetMethod("getResultList")
                .injectAfterMethod(
                        CodeInjection.Builder.withPayload(inspectEntityReturnPayload)
                                .wrapInExceptionHandler().build())
                .build()
        );

        // Same payload for Spring Data, applied to findOne and findAll on types implementing
        // Repository.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.springframework.data.repository.Repository")
                .addTargetMethod("findOne").addTargetMethod("findAll")
                .injectAfterMethod(
                        CodeInjection.Builder.withPayload(inspectEntityReturnPayload)
                                .wrapInExceptionHandler().build())
                .build()
        );
    }
}
