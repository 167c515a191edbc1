import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Actor extends SaveManager implements ShortProvider {

    public byte category;

    public int serialNo = nextId();

    public short deviceId;

    public String label;

    public Actor(int id) {
        this.deviceId = (short) id;
    }

    public final short getValue() {
        return deviceId;
    }

    public abstract void save(DataOutputStream dataoutputstream)
            throws IOException;

    public abstract void load(DataInputStream datainputstream)
            throws IOException;

    public static void createAndRegister(int deviceId) {
        register(create(deviceId));
    }

    public static Actor create(int deviceId) {
        Actor result = null;
        if (deviceId > 0) {
            if (deviceId <= 0x64) {
                short idx = ItemData.indexOfShort(ItemData.scoreTable, deviceId);
                if (ItemData.idleBytes[idx] == 1) {
                    result = new Animator(deviceId);
                } else {
                    result = new Weapon(deviceId);
                }
            } else {
                result = new RangedItem(deviceId);
            }
        } else {
            System.out.println((new StringBuffer()).append("\u8981\u521B\u9020\u7684\u88C5\u5907\u7684\u7F16\u53F7\u9519\u8BEF\uFF1A").append(deviceId).toString());
        }
        return result;
    }

    public static void register(Actor ic) {
        teamEquips = appendTo(teamEquips, ic);
    }

    public static Actor[] appendTo(Actor actors[], Actor toAdd) {
        Actor result[] = actors;
        if (toAdd != null) {
            if (result == null) {
                result = new Actor[1];
                result[0] = toAdd;
            } else {
                Actor newArray[] = new Actor[result.length + 1];
                System.arraycopy(result, 0, newArray, 0, result.length);
                newArray[newArray.length - 1] = toAdd;
                result = newArray;
            }
        }
        return result;
    }

    public static boolean isPresent(int deviceId) {
        return containsId(teamEquips, deviceId)
                || containsId(player.equipSlots, deviceId);
    }

    public static boolean containsId(Actor actors[], int deviceId) {
        for (int i = 0; (actors != null) && (i < actors.length); i++) {
            if ((actors[i] != null) && (actors[i].deviceId == deviceId)) {
                return true;
            }
        }
        return false;
    }

    public static Actor findById(int serialNo) {
        Actor result = findInArray(player.equipSlots, serialNo);
        if (result == null) {
            result = findInArray(teamEquips, serialNo);
        }
        return result;
    }

    public static Actor findInArray(Actor actors[], int serialNo) {
        Actor result = null;
        for (int i = 0; (actors != null) && (i < actors.length); i++) {
            if ((actors[i] != null) && (actors[i].serialNo == serialNo)) {
                result = actors[i];
                break;
            }
        }
        return result;
    }

    public static String getName(int deviceId) {
        String result = "";
        if (deviceId <= 0x64) {
            short idx = ItemData.indexOfShort(ItemData.scoreTable, deviceId);
            result = ItemData.hints[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.ratioTable, deviceId);
            result = ItemData.descriptions[idx];
        }
        return result;
    }

    public static String getDescription(int deviceId) {
        String result = "";
        if (deviceId <= 0x64) {
            short idx = ItemData.indexOfShort(ItemData.scoreTable, deviceId);
            result = ItemData.menuLabels[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.ratioTable, deviceId);
            result = ItemData.names2[idx];
        }
        return result;
    }

    public static byte[] getIcon(int deviceId) {
        byte result[] = null;
        if (deviceId <= 0x64) {
            short idx = ItemData.indexOfShort(ItemData.scoreTable, deviceId);
            result = ItemData.paletteBytes[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.ratioTable, deviceId);
            result = ItemData.itemBytes[idx];
        }
        return result;
    }

    public static short[] getPointData(Actor actor) {
        short[] result = null;
        if ((actor != null) && (actor.category == 0)) {
            Unit unit = (Unit) actor;
            if (unit.weaponType != 1) {
                Weapon weapon = (Weapon) actor;
                result = weapon.activeBullets;
            }
        }
        return result;
    }
}
