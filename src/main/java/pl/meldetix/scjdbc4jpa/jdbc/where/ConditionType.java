package pl.meldetix.scjdbc4jpa.jdbc.where;

/**
 * Kind of condition recorded in ConditionParam; the fx variants take values from SQL functions
 * rendered by the server.
 */
public enum ConditionType {
	NULL,		// per field, 1 value (no value)
	SIMPLE,		// per field, 1 simple value
	SIMPLEfx,	// per field, 1 sql function generated value
	LIKE,		// per field, array of simple values
	IN,			// per field, array of simple values
	RANGE,		// per field, 2 simple values (range)  
	RANGEfx,	// per field, 2 sql function generated values (range)
	BOOL

};
