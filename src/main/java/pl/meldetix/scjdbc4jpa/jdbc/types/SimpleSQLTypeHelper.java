/*
 * Static checks for type names and flag values: a name is upper-cased and matched against the
 * ILLEGAL_TYPES or SIMPLE_TYPES lists inherited from ScDefaults.
 */
package pl.meldetix.scjdbc4jpa.jdbc.types;

import org.apache.log4j.Logger;

import pl.meldetix.scjdbc4jpa.core.ScDefaults;

public class SimpleSQLTypeHelper  implements ScDefaults{
	public static boolean isIllegalType(String typeName){
		for (String type : ILLEGAL_TYPES) {
			// Only the argument is upper-cased, so list entries must be upper case to match; a
			// null name throws NullPointerException.
			if (type.equals(typeName.toUpperCase())) return true;
		}
		return false;
	}
	
	public static boolean isSimpleType(String typeName){
		for (String type : SIMPLE_TYPES) {
			if (type.equals(typeName.toUpperCase())) return true;
		}
		return false;
	}
	
	public static boolean validateBooleanValue(String name, String value, Logger log){
		// Text other than true or false, in any case, logs a warning and gives true.
		if (!value.toUpperCase().equals("TRUE") && !value.toUpperCase().equals("FALSE")){
			log.warn("Wrong value of '"+ name +"' parameter. " +
					"To set parameter '" + name + "' use value: 'TRUE' or 'FALSE'. " +
					"Used default value 'TRUE'.");
			value = "TRUE";
			return true;
		}
		return value.toUpperCase().equals("TRUE");
	}
}
