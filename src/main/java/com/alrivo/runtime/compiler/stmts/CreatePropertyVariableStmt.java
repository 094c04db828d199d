/*
 * Creates a property variable that stores the value under the given name, together with a
 * companion entry name_encrypted set to false; toString shows both names with every value masked.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;
import com.alrivo.runtime.components.EntityType;

import java.util.ArrayList;
import java.util.List;

public class CreatePropertyVariableStmt extends CreateStmt {

    public final List<Property> props;

    public CreatePropertyVariableStmt(String paramname, Object paramvalue, Boolean doReplace) {
        super(EntityType.PROPERTYVARIABLE, paramname, doReplace);

        List<Property> props = new ArrayList<>();

        Property prop1 = new Property(paramname, paramvalue);
        props.add(prop1);

        Property prop2 = new Property(paramname + "_encrypted", Boolean.FALSE);
        props.add(prop2);

        this.props = props;
    }

    @Override
    public String toString() {
        StringBuilder valuesNames = new StringBuilder();
        int ctr = 1;
        for (Property property : this.props) {

            valuesNames.append(property.name.toString() + ":");

            // The regex .* matches the whole value and then the empty string at its end. So abc
            // becomes two runs of 18 asterisks, and an empty value becomes one run; the mask does
            // not reflect the value's length.
            valuesNames.append((property.value.toString()).replaceAll(".*", "******************"));

            // A comma separates entries, but none follows the last.
            if (ctr < props.size()) {
                valuesNames.append(",");
            }
            ctr++;
        }

        return stmtToString()
                + " (" + valuesNames + ")";
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileCreatePropertyVariableStmt(this);
    }

}
