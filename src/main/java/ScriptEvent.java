/**
 * Plain record of an event's type, id, name, flags, script rows and area.
 */
public final class ScriptEvent {
	public byte type;
	public short id;
	public String name;
	public boolean auto;
	public boolean enabled;
	public boolean loop;
	public String[][] script;
	public short[] area;
}
