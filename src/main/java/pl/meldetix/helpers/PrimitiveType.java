package pl.meldetix.helpers;

/**
 * Typy proste Javy, wyszukiwane po nazwie klasy (np. "int").
 */
public enum PrimitiveType {
	INT("int"),
	BOOLEAN("boolean"),
	BYTE("byte"),
	CHAR("char"),
	DOUBLE("double"),
	FLOAT("float"),
	LONG("long"),
	SHORT("short");

	private final String name;

	private PrimitiveType(String name) {
		this.name = name;
	}

	/** @return typ o podanej nazwie albo null, gdy nie jest to typ prosty */
	public static PrimitiveType get(String name) {
		// Exact, case-sensitive match: "Integer", "INT" and "void" all give null.
		for (PrimitiveType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
