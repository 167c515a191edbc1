/**
 * Plain data holder; its fields carry no checks or defaults beyond Java's own.
 */
public final class ScriptEvent {
	public byte type;
	public short level;
	public String name;
	public boolean auto;
	public boolean locked;
	public boolean visible;
	public String[][] script;
	public short[] area;
}
