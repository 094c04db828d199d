/*
 * Describes an open processor to be created: its adapter, the stream it inserts into, its
 * from-clause sources and its enrichment components, with the type fixed to OPENPROCESSOR. Execute
 * hands the statement to the compiler's compileProcessComponent. getRedactedSourceText masks
 * password values in the statement text. It finds them through the PropertyTemplate annotation of
 * the class named through setAdapterClassName, so that setter must run before redaction or the
 * text comes back unmasked.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.select.DataSource;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

public class CreateOpenProcessorStatement extends CreateStmt {

    private AdapterDescription adapterDescription;
    private String insertStream;
    private List<DataSource> fromClause;
    private List<String> enrichmentComponent;
    private String adapterClassname;

    public CreateOpenProcessorStatement(boolean doReplace, String name, AdapterDescription adapterDescription,
                                        String insertStream, List<DataSource> fromClause, List<String> enrichmentComponent) {
        super(EntityType.OPENPROCESSOR, name, doReplace);
        this.adapterDescription = adapterDescription;
        this.insertStream = insertStream;
        this.fromClause = fromClause;
        this.enrichmentComponent = enrichmentComponent;
    }

    public void setAdapterClassName(String srcClsName){
        this.adapterClassname = srcClsName;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileProcessComponent(this);
    }

    public AdapterDescription getAdapterDescription() {
        return adapterDescription;
    }

    public void setAdapterDescription(AdapterDescription adapterDescription) {
        this.adapterDescription = adapterDescription;
    }

    public List<DataSource> getFromClause() {
        return fromClause;
    }

    public void setFromClause(List<DataSource> fromClause) {
        this.fromClause = fromClause;
    }

    public String getInsertStream() {
        return insertStream;
    }

    public void setInsertStream(String insertStream) {
        this.insertStream = insertStream;
    }

    public List<String> getEnrichmentComponent() {
        return enrichmentComponent;
    }

    @Override
    public String getRedactedSourceText(){
        String redacted = sourceText;
        try {
            // With no adapter class name set, the source text is returned unchanged.
            if (this.adapterClassname!=null) {
                // The class is looked up through the system class loader without running its
                // static initializers.
                Class adapterCls = Class.forName(this.adapterClassname,false,ClassLoader.getSystemClassLoader());
                PropertyTemplate adapterPrpTmplt = (PropertyTemplate) adapterCls.getAnnotation(PropertyTemplate.class);
                for (PropertyTemplateProperty p : adapterPrpTmplt.properties()) {
                    // Only properties whose declared type has the canonical name
                    // com.alrivo.security.password are masked; the name is compared ignoring case.
                    if(p.type().getCanonicalName().equalsIgnoreCase("com.alrivo.security.password")) {
                        String replaceTxt = p.name().toLowerCase() + ":**********";
                        // Example: for a property named Password, the text PASSWORD : 'abc'
                        // matches and becomes password:**********. After the colon, the value must
                        // start and end with a single quote, double quote or comma, and the
                        // shortest such span is replaced.
                        String pattrn = "(?i)" + p.name().toLowerCase()+ "\\s*:\\s*[',\"].*?[',\"]";
                        // The property name is matched case-insensitively; the rest of the
                        // text keeps its case.
                        redacted = redacted.replaceAll(pattrn,replaceTxt);
                    }
                }
            }
        }            catch(ClassNotFoundException e){
            // A missing class is reported through the command-line renderer, and every quoted
            // value in the text is masked.
            redacted = redacted.replaceAll("'[^']*'|\"[^\"]*\"", "'**********'");
            // The message is printed to the renderer of the context held by this statement's
            // command-line processor.
            CommandLineProcessor.printf("Class not found Exception"+e.getMessage(),getCommandLineProcessor().getContext().getRenderer());
        }
        return redacted;
    }
}
