/**
 * Plain data holder; its fields carry no checks or defaults beyond Java's own.
 */
public final class LevelRecord {
	public byte type;
	public short level;
	public String label;
	public boolean enabled;
	public boolean locked;
	public boolean visible;
	public String[][] rows;
	public short[] values;
}
