/*
 * Builds a JDBCTableDesc for an entity class from its JPA annotations, reading each annotation
 * from the field or, failing that, from its public getter. parse walks the persistent fields of
 * the class and its @MappedSuperclass ancestors. It turns the single @Id or @EmbeddedId into the
 * primary key and every other mappable field into plain, embedded or foreign-key columns. A
 * foreign key first describes its target entity by recursing into parse. At FIRST only the
 * target's key is parsed; at higher levels the target is described one level lower and attached as
 * a joined table. A per-table set of upper-cased column names rejects any column mapped twice.
 */
package pl.meldetix.scjdbc4jpa.jdbc.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyType;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLTypeHelper;

/**
 * Buduje opis tabeli encji z adnotacji JPA. Kazde wywolanie tworzy nowy opis; liczba
 * podlaczonych poziomow relacji (@ManyToOne, wlasciciel @OneToOne) odpowiada poziomowi:
 * FIRST bez polaczen, SECOND jeden, THIRD dwa.
 */
public final class JDBCPersistenceEntityParser {

	private static final Logger logger = LoggerFactory.getLogger(JDBCPersistenceEntityParser.class);

	private JDBCPersistenceEntityParser() {
	}

	public static JDBCTableDesc getTable(Class<?> c, JDBCEntityParserLevel level) throws SecurityException,
			NoSuchMethodException, ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException {
		if (level == null) {
			throw new JDBCEntityParserException("Brak poziomu analizy encji");
		}
		// keyOnly false means every field is parsed, not just the key.
		return parse(c, level, false);
	}

	private static JDBCTableDesc parse(Class<?> c, JDBCEntityParserLevel level, boolean keyOnly)
			throws NoSuchMethodException, ObjectIsNotEntityException, JDBCEntityParserException,
			IdIsNotEmbeddableException {
		// Checked first, so a null class is reported as not an entity rather than failing with a
		// NullPointerException.
		if (c == null || !c.isAnnotationPresent(Entity.class)) {
			throw new ObjectIsNotEntityException("Klasa " + c + " nie jest encja (@Entity)");
		}
		// Composite keys declared with @IdClass are refused outright.
		if (c.isAnnotationPresent(IdClass.class)) {
			throw new IdIsNotEmbeddableException("Klucz @IdClass encji " + c.getName() + " nie jest obslugiwany");
		}
		JDBCTableDesc table = new JDBCTableDesc(level, c, tableName(c));
		// Shared by every column this table adds, whether key, embedded or foreign key, so
		// duplicates across those kinds are caught.
		Set<String> dbNames = new HashSet<String>();
		for (Field f : fields(c)) {
			boolean id = annotation(c, f, Id.class) != null || annotation(c, f, EmbeddedId.class) != null;
			if (id) {
				// A second key field of either kind fails, whatever order the fields appear in.
				if (table.getPrimaryKey() != null) {
					throw new IdIsNotEmbeddableException("Encja " + c.getName() + " ma wiecej niz jeden klucz");
				}
				table.setPrimaryKey(primaryKey(table, c, f, dbNames));
			} else if (!keyOnly) {
				parseField(table, c, f, level, dbNames);
			}
		}
		// A class without a key field fails, in keyOnly mode too.
		if (table.getPrimaryKey() == null) {
			throw new JDBCEntityParserException("Encja " + c.getName() + " nie ma klucza podstawowego");
		}
		return table;
	}

	private static void parseField(JDBCTableDesc table, Class<?> c, Field f, JDBCEntityParserLevel level,
			Set<String> dbNames) throws NoSuchMethodException, ObjectIsNotEntityException, JDBCEntityParserException,
			IdIsNotEmbeddableException {
		OneToOne oneToOne = annotation(c, f, OneToOne.class);
		ManyToOne manyToOne = annotation(c, f, ManyToOne.class);
		// Skipped without error: transient fields, to-many relations, the inverse side of
		// @OneToOne (mappedBy set), collection or map typed fields, and types the SQL helper marks
		// illegal by simple class name.
		if (annotation(c, f, Transient.class) != null || annotation(c, f, OneToMany.class) != null
				|| annotation(c, f, ManyToMany.class) != null
				|| (oneToOne != null && StringUtils.isNotBlank(oneToOne.mappedBy()))
				|| Collection.class.isAssignableFrom(f.getType()) || Map.class.isAssignableFrom(f.getType())
				|| SimpleSQLTypeHelper.isIllegalType(f.getType().getSimpleName())) {
			return;
		}
		// Only the owning side of a relation reaches this point. The target comes from
		// targetEntity, and the default void.class means the field's own type.
		if (manyToOne != null || oneToOne != null) {
			Class<?> target = manyToOne != null ? manyToOne.targetEntity() : oneToOne.targetEntity();
			foreignKey(table, c, f, target == void.class ? f.getType() : target, level, dbNames);
		} else if (annotation(c, f, Embedded.class) != null || f.getType().isAnnotationPresent(Embeddable.class)) {
			embeddedColumns(table, c, f, dbNames);
		} else if (SimpleSQLType.get(columnType(c, f)) == null) {
			logger.warn("Pominieto pole {}.{}: nieobslugiwany typ {}", c.getName(), f.getName(), f.getType().getName());
		} else {
			// The column type can differ from the field type: byte[] maps to Blob and a @Lob
			// String maps to Clob.
			addColumn(table, dbNames, new JDBCColumnDesc(table, f.getType(), columnType(c, f), f.getName(),
					columnName(c, f), setter(c, f), getter(c, f)));
		}
	}

	private static JDBCKeyDesc primaryKey(JDBCTableDesc table, Class<?> c, Field f, Set<String> dbNames)
			throws NoSuchMethodException, JDBCEntityParserException, IdIsNotEmbeddableException {
		// A simple-typed @Id becomes a one-column key; the key type is wrapped, so a long id is
		// described as Long.
		if (annotation(c, f, Id.class) != null && SimpleSQLType.get(f.getType()) != null) {
			JDBCColumnDesc column = new JDBCColumnDesc(table, f.getType(), columnType(c, f), f.getName(),
					columnName(c, f), setter(c, f), getter(c, f));
			addColumn(table, dbNames, column);
			return new JDBCKeyDesc(ClassUtils.primitiveToWrapper(f.getType()), f.getName(), JDBCKeyType.PK)
					.addColumn(0, column);
		}
		// Otherwise the field is an @EmbeddedId or a non-simple @Id, whose type must be
		// @Embeddable or embeddedColumns fails. Key positions follow the embeddable's field order.
		JDBCKeyDesc key = new JDBCKeyDesc(f.getType(), f.getName(), JDBCKeyType.PK);
		List<JDBCColumnDesc> columns = embeddedColumns(table, c, f, dbNames);
		for (int position = 0; position < columns.size(); position++) {
			key.addColumn(position, columns.get(position));
		}
		return key;
	}

	/**
	 * Kolumny obiektu osadzonego (@EmbeddedId, @Embedded): sciezka pole.czesc, nazwa kolumny z
	 * @AttributeOverride pola, z @Column czesci albo nazwa czesci.
	 */
	private static List<JDBCColumnDesc> embeddedColumns(JDBCTableDesc table, Class<?> c, Field f,
			Set<String> dbNames) throws NoSuchMethodException, JDBCEntityParserException, IdIsNotEmbeddableException {
		Class<?> type = f.getType();
		if (!type.isAnnotationPresent(Embeddable.class)) {
			throw new IdIsNotEmbeddableException("Typ " + type.getName() + " pola " + f.getName() + " nie jest @Embeddable");
		}
		// Overrides from @AttributeOverrides and a single @AttributeOverride are merged; when
		// several name the same part, the last one in the list wins.
		List<AttributeOverride> overrides = new ArrayList<AttributeOverride>();
		AttributeOverrides many = annotation(c, f, AttributeOverrides.class);
		if (many != null) {
			overrides.addAll(Arrays.asList(many.value()));
		}
		if (annotation(c, f, AttributeOverride.class) != null) {
			overrides.add(annotation(c, f, AttributeOverride.class));
		}
		// Each column receives the outer field's accessors through the constructor and the part's
		// accessors added after them, in that order.
		Method setter = setter(c, f), getter = getter(c, f);
		List<JDBCColumnDesc> out = new ArrayList<JDBCColumnDesc>();
		for (Field part : fields(type)) {
			// Only @Transient parts are skipped here; static, transient-modifier and synthetic
			// fields were already dropped by fields.
			if (annotation(type, part, Transient.class) != null) {
				continue;
			}
			Class<?> columnType = columnType(type, part);
			// A single unmappable part fails the whole parse.
			if (SimpleSQLType.get(columnType) == null) {
				throw new JDBCEntityParserException("Nieobslugiwany typ " + part.getType().getName() + " pola "
						+ type.getName() + "." + part.getName());
			}
			String name = columnName(type, part);
			for (AttributeOverride override : overrides) {
				if (override.name().equals(part.getName())) {
					name = override.column().name();
				}
			}
			// The entity field name is a dotted path: field pk with part year becomes pk.year.
			JDBCColumnDesc column = new JDBCColumnDesc(table, type, columnType, f.getName() + "." + part.getName(),
					name, setter, getter);
			column.addEntityFieldType(part.getType());
			column.addSetter(setter(type, part));
			column.addGetter(getter(type, part));
			addColumn(table, dbNames, column);
			out.add(column);
		}
		// An embeddable with no mappable fields is rejected.
		if (out.isEmpty()) {
			throw new JDBCEntityParserException("Typ " + type.getName() + " nie ma pol do zmapowania");
		}
		return out;
	}

	/**
	 * Kolumny klucza obcego relacji (na pozycjach klucza encji docelowej), a powyzej poziomu FIRST
	 * takze polaczenie z tabela encji docelowej opisana o poziom nizej.
	 */
	private static void foreignKey(JDBCTableDesc table, Class<?> c, Field f, Class<?> target,
			JDBCEntityParserLevel level, Set<String> dbNames) throws NoSuchMethodException,
			ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException {
		// At FIRST the target is parsed key-only, so no further relations are followed. Above
		// FIRST the full target is described at the level whose ordinal is one lower, so THIRD
		// describes the target at SECOND and its relations at FIRST.
		JDBCTableDesc joined = level == JDBCEntityParserLevel.FIRST ? parse(target, level, true)
				: getTable(target, JDBCEntityParserLevel.values()[level.ordinal() - 1]);
		JDBCKeyDesc targetKey = joined.getPrimaryKey();
		List<JoinColumn> joinColumns = new ArrayList<JoinColumn>();
		JoinColumns many = annotation(c, f, JoinColumns.class);
		if (many != null) {
			joinColumns.addAll(Arrays.asList(many.value()));
		}
		if (annotation(c, f, JoinColumn.class) != null) {
			joinColumns.add(annotation(c, f, JoinColumn.class));
		}
		int size = targetKey.getColumns().size();
		// Join columns are optional, but when given, their count must equal the number of target
		// key columns.
		if (!joinColumns.isEmpty() && joinColumns.size() != size) {
			throw new JDBCEntityParserException("Liczba @JoinColumn pola " + c.getName() + "." + f.getName()
					+ " rozni sie od liczby kolumn klucza " + target.getName());
		}
		boolean byReference = false;
		for (JoinColumn joinColumn : joinColumns) {
			// If any join column names a referenced column, every key column is matched by
			// reference name; otherwise join columns are matched by position.
			byReference |= StringUtils.isNotBlank(joinColumn.referencedColumnName());
		}
		Method setter = setter(c, f), getter = getter(c, f);
		JDBCKeyDesc key = new JDBCKeyDesc(target, f.getName(), JDBCKeyType.FK);
		for (int position = 0; position < size; position++) {
			JDBCColumnDesc targetColumn = targetKey.getColumn(position);
			String name = null;
			if (byReference) {
				for (JoinColumn joinColumn : joinColumns) {
					// Reference names compare ignoring case; if two join columns name the same
					// target column, the later one wins.
					if (joinColumn.referencedColumnName().equalsIgnoreCase(targetColumn.getName())) {
						name = joinColumn.name();
					}
				}
				if (name == null) {
					throw new JDBCEntityParserException("Brak @JoinColumn pola " + c.getName() + "." + f.getName()
							+ " dla kolumny " + targetColumn.getName());
				}
			} else if (!joinColumns.isEmpty()) {
				// Positional matching: the i-th join column names the i-th target key column.
				name = joinColumns.get(position).name();
			}
			// A blank or missing name defaults to field_targetColumn; for example, field author
			// with key column ID gives author_ID.
			if (StringUtils.isBlank(name)) {
				name = f.getName() + "_" + targetColumn.getName();
			}
			// The column keeps the target key column's SQL type. Its entity path is
			// field.targetField, and it holds this field's accessors followed by the target
			// column's accessors.
			JDBCColumnDesc column = new JDBCColumnDesc(table, target, targetColumn.getColumnType(),
					f.getName() + "." + targetColumn.getEntityFieldName(), name, setter, getter);
			for (Enumeration<Class<?>> e = targetColumn.getEntityFieldTypes(); e.hasMoreElements();) {
				column.addEntityFieldType(e.nextElement());
			}
			for (Enumeration<Method> e = targetColumn.getSetters(); e.hasMoreElements();) {
				column.addSetter(e.nextElement());
			}
			for (Enumeration<Method> e = targetColumn.getGetters(); e.hasMoreElements();) {
				column.addGetter(e.nextElement());
			}
			addColumn(table, dbNames, column);
			key.addColumn(position, column);
		}
		// At FIRST the target description holds only its key, so it is not attached as a joined
		// table.
		if (level != JDBCEntityParserLevel.FIRST) {
			table.addJoinedTable(key, joined, setter, getter);
		}
	}

	private static void addColumn(JDBCTableDesc table, Set<String> dbNames, JDBCColumnDesc column)
			throws JDBCEntityParserException {
		// Names are compared upper-cased, so Title and TITLE collide.
		if (!dbNames.add(column.getName().toUpperCase())) {
			throw new JDBCEntityParserException("Kolumna " + column.getName() + " tabeli " + table.getName()
					+ " jest zmapowana wiecej niz raz");
		}
		table.addColumn(column);
	}

	private static String tableName(Class<?> c) {
		Table table = c.getAnnotation(Table.class);
		if (table != null && StringUtils.isNotBlank(table.name())) {
			// A schema, when set, is prefixed as schema.name. Without a @Table name, the @Entity
			// name is used, then the simple class name.
			return StringUtils.isBlank(table.schema()) ? table.name() : table.schema() + "." + table.name();
		}
		String entityName = c.getAnnotation(Entity.class).name();
		return StringUtils.isNotBlank(entityName) ? entityName : c.getSimpleName();
	}

	/** Pola klasy i jej nadklas @MappedSuperclass (najpierw nadklasy). */
	private static List<Field> fields(Class<?> c) {
		LinkedList<Field> out = new LinkedList<Field>();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			// Stops at the first ancestor that is not a @MappedSuperclass, so an ordinary
			// superclass and everything above it are never mapped.
			if (k != c && !k.isAnnotationPresent(MappedSuperclass.class)) {
				break;
			}
			List<Field> own = new ArrayList<Field>();
			for (Field f : k.getDeclaredFields()) {
				// Static, transient-modifier and compiler-generated fields never become columns.
				if (!f.isSynthetic() && !Modifier.isStatic(f.getModifiers())
						&& !Modifier.isTransient(f.getModifiers())) {
					own.add(f);
				}
			}
			// Inserting each ancestor's fields at the front puts superclass fields before subclass
			// fields.
			out.addAll(0, own);
		}
		return out;
	}

	private static String columnName(Class<?> owner, Field f) {
		javax.persistence.Column column = annotation(owner, f, javax.persistence.Column.class);
		// A blank @Column name falls back to the field name.
		return column != null && StringUtils.isNotBlank(column.name()) ? column.name() : f.getName();
	}

	/** Typ widziany przez SQL: byte[] i Byte[] jako Blob, String z @Lob jako Clob. */
	private static Class<?> columnType(Class<?> owner, Field f) {
		if (f.getType() == byte[].class || f.getType() == Byte[].class) {
			return Blob.class;
		}
		if (f.getType() == String.class && annotation(owner, f, Lob.class) != null) {
			return Clob.class;
		}
		return f.getType();
	}

	/** Adnotacja pola, a gdy jej brak, adnotacja jego gettera. */
	private static <A extends Annotation> A annotation(Class<?> owner, Field f, Class<A> type) {
		// Field annotations take precedence; an annotation on the public getter is used only when
		// the field lacks that annotation type.
		A out = f.getAnnotation(type);
		if (out == null) {
			try {
				out = getter(owner, f).getAnnotation(type);
			} catch (NoSuchMethodException e) {
				// A missing getter means no annotation rather than an error.
				return null;
			}
		}
		return out;
	}

	private static Method getter(Class<?> owner, Field f) throws NoSuchMethodException {
		// Boolean fields try the public isX method first and fall back to getX; other types use
		// getX only.
		if (f.getType() == boolean.class || f.getType() == Boolean.class) {
			try {
				return owner.getMethod("is" + StringUtils.capitalize(f.getName()));
			} catch (NoSuchMethodException e) {
				logger.trace("Brak metody is{}", f.getName());
			}
		}
		return owner.getMethod("get" + StringUtils.capitalize(f.getName()));
	}

	private static Method setter(Class<?> owner, Field f) throws NoSuchMethodException {
		// The setter must be public and take exactly the field's type.
		return owner.getMethod("set" + StringUtils.capitalize(f.getName()), f.getType());
	}
}
