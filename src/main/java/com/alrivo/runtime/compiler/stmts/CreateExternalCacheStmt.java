package com.alrivo.runtime.compiler.stmts;

import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CREATE statement for an external cache, holding its properties and type name; compiled by
 * compileCreateExternalCacheStmt.
 */
public class CreateExternalCacheStmt extends CreateStmt {

    private static final Logger logger = LogManager.getLogger(CreateExternalCacheStmt.class);

    public final List<Property> external_cache_props;
    public final String typename;
    private String srcClassName;

    public CreateExternalCacheStmt(EntityType what, String name, Boolean doReplace, List<Property> external_cache_props, String typename) {
        super(what, name, doReplace);
        this.external_cache_props = external_cache_props;
        this.typename = typename;
    }

    /**
     * Must be set before getRedactedSourceText is called, since Class.forName is given this name.
     */
    public void setSrcClassName(String adptrName){
        this.srcClassName = adptrName;
    }

    @Override
    public String getRedactedSourceText(){
        String redacted = sourceText;
        try {
            // Loads the class without initializing it, through the system class loader; when the
            // class is missing there, every quoted value in the text is masked.
            Class adapterCls = Class.forName(srcClassName,false,ClassLoader.getSystemClassLoader());
            PropertyTemplate adapterPrpTmplt = (PropertyTemplate) adapterCls.getAnnotation(PropertyTemplate.class);
            for (PropertyTemplateProperty p : adapterPrpTmplt.properties()) {
                // Only properties whose declared type is com.alrivo.security.password are
                // masked.
                if(p.type().getCanonicalName().equalsIgnoreCase("com.alrivo.security.password")) {
                    String replaceTxt = p.name() + ":**********";
                    // Example: for a property named Password, "password : 'x'" becomes
                    // "Password:**********". The name is matched in any case and the rest of the
                    // text keeps its case.
                    String pattrn = "(?i)" + p.name().toLowerCase() + "\\s*:\\s*[',\"].*?[',\"]";
                    redacted = redacted.replaceAll(pattrn,replaceTxt);
                }
            }
        } catch(ClassNotFoundException e){
            logger.info(e.getMessage());
            redacted = redacted.replaceAll("'[^']*'|\"[^\"]*\"", "'**********'");
        }
        return redacted;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(stmtToString())
                .append(" (")
                .append(external_cache_props)
                .append(") ")
                .append(" TYPE ")
                .append(typename);

        return sb.toString();

    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileCreateExternalCacheStmt(this);
    }

}
