package unnamed;

import com.game5u.util.FileStore;
import java.io.DataInputStream;

public final class ScriptRunner {

    private int pc = 0;             // program counter — current line in the script
    private int jumpTarget;         // target line read by the last conditional jump
    private String[] script = null; // the loaded script, one operation per line
    public boolean waiting;         // true when paused for a dialogue, scroll, or menu
    public int[] registers = new int[20]; // script registers (R0–R19, general use)
    // Variables V0–V9.
    // Distinct from the flag bank (G-prefixed flags).
    public int[] variables = new int[10];
    private int compareResult;      // last compare result; drives the conditional jumps
    GameCanvas owner;               // back-reference for triggering UI and state changes
    boolean messagePending = false; // a dialogue is open and is closed before the next non-dialogue line

    public ScriptRunner(GameCanvas owner) {
        this.owner = owner;
    }

    // Loads a script resource (".scr" is appended when missing) and restarts at the first line.
    // Script file format:
    //   - short: number of lines (numLines)
    //   - For each line: FileStore-encoded string (the operation text)
    public final synchronized void loadScript(String filename) {
        if (filename.indexOf(".scr") == -1) {
            filename = filename + ".scr";
        }
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
        try {
            short numLines = dis.readShort();
            script = new String[numLines];
            for (int i = 0; i < numLines; i++) {
                script[i] = FileStore.readString(dis);
            }
            pc = 0;
            waiting = false;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Neither the old script nor a half-read one is run.
            script = null;
        }
    }

    // Resolves a script identifier to its current value in the game world.
    // Identifiers are a bank letter followed by a name or an index.
    // Unknown banks, names or indices give 0.
    private int readValue(String variable) {
        char prefix = variable.charAt(0);
        int value = 0;
        // For all prefixes, the value is everything after the first char (name or index).
        String id = variable.substring(1);
        int idx;         // result index (for table lookups)

        switch (prefix) {
            case 'G': // game flag — named in the FlagIndex table
                if ((idx = FlagIndex.indexOf(id)) != -1) {
                    value = FlagIndex.killCounts[idx];
                }
                break;
            case 'R': // register — numeric index 0–19
            {
                idx = Integer.parseInt(id);
                if (prefix >= 0 && idx < registers.length) {
                    value = registers[idx];
                }
            }

            break;
            case 'N': { // NPC — state value
                idx = Npc.indexOf(id);
                if (idx != -1) {
                    value = Npc.states[idx];
                }
                break;
            }
            case 'V': // variable — numeric index 0–9
            {
                idx = Integer.parseInt(id);
                if (prefix >= 0 && idx < 10) {
                    value = variables[idx];
                }
            }

            break;
            case 'F': // magic slot — level flag for a spell slot
                if ((idx = MagicTable.indexOf(id)) != -1) {
                    value = GameCanvas.player.magicFlags[idx];
                }
                break;
            case 'L': // literal integer — the name IS the number
                value = (short) Integer.parseInt(id); // parse the rest as an integer
                break;
            case 'M': // map — current map ID
                value = GameCanvas.world.mapId;
                break;
            case 'H': { // stats — indexed into the `stats` array
                idx = Hero.indexOfStat(id);
                if (idx != -1) {
                    value = GameCanvas.player.stats[idx];
                }
                break;
            }
            case 'B': { // inventory — indexed into the item table
                idx = Goods.indexOfGoods(id);
                if (idx != -1) {
                    value = GameCanvas.player.items[idx];
                }
                break;
            }

        }

        return value;
    }

    // Applies an operation to a script identifier: '\t' assigns the value,
    // '\f' increments and '\r' decrements. 'D' sets the player's direction for any operation.
    private void writeValue(String variable, char op, int value) {
        char prefix = variable.charAt(0);
        String id = variable.substring(1);
        int idx;

        switch (prefix) {
            case 'G': // global flag
                if ((idx = FlagIndex.indexOf(id)) != -1) {
                    switch (op) {
                        case '\u000c':
                            FlagIndex.killCounts[idx]++;
                            return;
                        case '\r':
                            FlagIndex.killCounts[idx]--;
                            return;
                        case '\t':
                            FlagIndex.killCounts[idx] = (byte) value;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 'N': // NPC state
                if ((idx = Npc.indexOf(id)) != -1) {
                    switch (op) {
                        case '\u000c':
                            Npc.states[idx]++;
                            return;
                        case '\r':
                            Npc.states[idx]--;
                            return;
                        case '\t':
                            Npc.states[idx] = (byte) value;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 'R': // register (numeric index)
            {
                idx = Integer.parseInt(id);
                if (prefix >= 0 && idx < registers.length) {
                    switch (op) {
                        case '\u000c':
                            registers[idx]++;
                            return;
                        case '\r':
                            registers[idx]--;
                            return;
                        case '\t':
                            registers[idx] = value;
                            return;
                        default:
                            return;
                    }
                }

            }

            break;
            case 'V': // variable (numeric index)
            {
                idx = Integer.parseInt(id);
                if (prefix >= 0 && idx < 10) {
                    switch (op) {
                        case '\u000c':
                            variables[idx]++;
                            return;
                        case '\r':
                            variables[idx]--;
                            return;
                        case '\t':
                            variables[idx] = value;
                            return;
                        default:
                            return;
                    }
                }

            }

            break;
            case 'B': { // item in inventory
                idx = Goods.indexOfGoods(id);
                if (idx != -1) {
                    switch (op) {
                        case '\u000c':
                            GameCanvas.player.items[idx]++;
                            return;
                        case '\r':
                            GameCanvas.player.items[idx]--;
                            return;
                        case '\t':
                            GameCanvas.player.items[idx] = (byte) value;
                            return;
                        default:
                            return;
                    }
                }
                break;
            }

            case 'D': // direction
                GameCanvas.player.facing = value;
                return;
            case 'F': // magic flag (learned/level)
                if ((idx = MagicTable.indexOf(id)) != -1) {
                    switch (op) {
                        case '\u000c':
                            GameCanvas.player.magicFlags[idx]++;
                            return;
                        case '\r':
                            GameCanvas.player.magicFlags[idx]--;
                            return;
                        case '\t':
                            GameCanvas.player.magicFlags[idx] = (byte) value;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 'H': { // stat value
                idx = Hero.indexOfStat(id);
                if (idx != -1) {
                    switch (op) {
                        case '\u000c':
                            GameCanvas.player.stats[idx]++;
                            return;
                        case '\r':
                            GameCanvas.player.stats[idx]--;
                            return;
                        case '\t':
                            GameCanvas.player.stats[idx] = value;
                            return;
                        default:
                            return;
                    }
                }
                break;
            }

        }
    }

    // Arithmetic handler — the line holds two operands separated by a comma after the opcode.
    // Compare stores left - right in compareResult; add, subtract, multiply and divide
    // store their results in R0, R1, R2 and R3 respectively.
    private void arithmetic(String line, char op) {
        int comma = line.indexOf(',');             // find the comma separating the two operands
        String left = line.substring(1, comma);    // first operand (after the op char)
        String right = line.substring(comma + 1);  // second operand
        int leftVal = readValue(left);             // resolve first operand to a value
        int rightVal = readValue(right);           // resolve second operand to a value

        switch (op) {
            // Compare: store the difference for the conditional jumps
            case 8:
                compareResult = leftVal - rightVal;
                break;
            // Add: R0 = left + right
            case 10:
                registers[0] = leftVal + rightVal;
                break;
            // Subtract: R1 = left - right
            case 11:
                registers[1] = leftVal - rightVal;
                break;
            // Multiply: R2 = left * right
            case 14:
                registers[2] = leftVal * rightVal;
                break;
            // Divide: R3 = left / right
            case 15:
                registers[3] = leftVal / rightVal;
                break;
        }
    }

    // Main script step — executes a single script line per call.
    // Does nothing while waiting for a dialogue/menu or when no line is left.
    public final synchronized void step() {
        if (waiting || script == null || pc >= script.length) {
            // Already waiting for input, or no script loaded — do nothing
            return;
        }

        String line = script[pc];
        char opcode = line.charAt(0);

        // An open dialogue is closed unless the next line shows another one
        if (messagePending && opcode != '\u0011') {
            messagePending = false;
            owner.closeDialogue();
        }

        switch (opcode) {
            // Empty line, just advance to next line
            case '\u0000':
                pc++;
                return;
            // Unconditional jump
            case '\u0001':
                pc = line.charAt(1);
                return;
            // Conditional jumps on the last compare result
            case '\u0002':
                jumpTarget = line.charAt(1);
                if (compareResult == 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\u0003':
                jumpTarget = line.charAt(1);
                if (compareResult != 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\u0004':
                jumpTarget = line.charAt(1);
                if (compareResult > 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\u0005':
                jumpTarget = line.charAt(1);
                if (compareResult < 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\u0006':
                jumpTarget = line.charAt(1);
                if (compareResult <= 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\u0007':
                jumpTarget = line.charAt(1);
                if (compareResult >= 0) {
                    pc = jumpTarget;
                    return;
                }
                pc++;
                return;
            case '\b':
                arithmetic(line, opcode);
                pc++;
                return;
            // Assign: "Dest,Src" — read Src as a value and store it into Dest
            case '\t': {
                // Find comma separating destination and source
                int commaIdx = line.indexOf(',');
                int src = readValue(line.substring(commaIdx + 1));
                writeValue(line.substring(1, commaIdx), opcode, src);
                pc++;
                return;
            }
            case '\n':
                arithmetic(line, opcode);
                pc++;
                return;
            case '\u000b':
                arithmetic(line, opcode);
                pc++;
                return;
            // Increment
            case '\f':
                writeValue(line.substring(1), opcode, 0);
                pc++;
                return;
            // Decrement
            case '\r':
                writeValue(line.substring(1), opcode, 0);
                pc++;
                return;
            case '\u000e':
                arithmetic(line, opcode);
                pc++;
                return;
            case '\u000f':
                arithmetic(line, opcode);
                pc++;
                return;
            // R4 = random value between the two chars, both included
            case '\u0010':
                registers[4] = FileStore.randomInt(line.charAt(1), line.charAt(2));
                pc++;
                return;
            // Dialogue; stays open until a following line is not a dialogue
            case '\u0011': {
                messagePending = true;
                String text = line.substring(1);
                owner.showDialogue(text, false);
                pc++;
                waiting = true;
                return;
            }
            // Length-prefixed sprite name followed by two parameters
            case '\u0012': {
                char nameLength = line.charAt(1);
                String spriteName = line.substring(2, 2 + nameLength);
                char first = line.charAt(2 + nameLength);
                char second = line.charAt(3 + nameLength);
                // the third parameter is read but not used
                line.charAt(4 + nameLength);
                GameCanvas.addMonster(spriteName, first, second);
                pc++;
                return;
            }
            case '\u0013':
                GameCanvas.setPlayerPos(line.charAt(1), (byte) line.charAt(2), (byte) line.charAt(3));
                pc++;
                return;
            case '\u0014':
                owner.showScrollText(line.substring(1), owner.state, "");
                waiting = true;
                pc++;
                return;
            // Text with a flag ('1' = true); '-' in the text stands for a space
            case '\u0015': {
                boolean flag = line.charAt(1) == '1';
                int commaIdx = line.indexOf(",", 1);
                FileStore.prepareText(line.substring(2, commaIdx));
                String text = line.substring(commaIdx + 1).replace('-', ' ');
                owner.showLongText(text, owner.state, flag);
                waiting = true;
                pc++;
                return;
            }
            case '\u0016': {
                String text = line.substring(1).replace('-', ' ');
                owner.showCredits(text, owner.state);
                waiting = true;
                pc++;
                return;
            }
            case '\u0017':
                owner.changeMap(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5), line.charAt(6));
                waiting = true;
                pc++;
                return;
            case '\u0018':
                MediaControl.start(line.substring(1));
                pc++;
                return;
            case '\u0019':
                MediaControl.stop(line.substring(1));
                pc++;
                return;
            case '\u001a':
                GameCanvas.removeNpc(line.substring(1));
                pc++;
                return;
            case '\u001b':
                GameCanvas.setNpcFacing(line.substring(2), line.charAt(1));
                pc++;
                return;
            case '\u001c':
                GameCanvas.moveNpc(line.substring(3), (short) line.charAt(1), (short) line.charAt(2));
                pc++;
                return;
            // Activate one sprite by name, or refresh all of them
            case '\u001d':
                if (line.substring(1).equals("ALL")) {
                    GameCanvas.refreshMonsters();
                } else {
                    GameCanvas.activateMonster(line.substring(1));
                }
                pc++;
                return;
            case '\u001e':
                GameCanvas.player.setPosition(line.charAt(1), line.charAt(2));
                waiting = true;
                pc++;
                return;
            // Choice between two texts separated by '|'
            case '\u001f': {
                String text = line.substring(1);
                int bar = text.indexOf("|");
                owner.showChoice(text.substring(0, bar), text.substring(bar + 1));
                waiting = true;
                pc++;
                return;
            }
            case ' ':
                owner.setState(line.charAt(1));
                pc++;
                return;
            case '!':
                owner.inLoad = true;
                pc++;
                return;
            // Label: three parameter chars, the name up to the comma, then its text
            case '"': {
                int commaIdx = line.indexOf(',');
                GameCanvas.addNpc(line.substring(4, commaIdx),
                        line.charAt(1), line.charAt(2), line.charAt(3), line.substring(commaIdx + 1));
                pc++;
                return;
            }
            case '#': {
                short slotX = (short) line.charAt(1);
                short slotY = (short) line.charAt(2);
                owner.openSlotList(slotX, slotY);
                pc++;
                waiting = true;
                return;
            }
            case '$':
                owner.openEquipmentList();
                pc++;
                waiting = true;
                return;
            // Battle named in the FlagIndex table; R13 is reset first
            case '%': {
                registers[13] = -1;
                pc++;
                int idx;
                if ((idx = FlagIndex.indexOf(line.substring(2))) != -1) {
                    owner.startFight(idx, -1);
                    waiting = true;
                    return;
                }
                break;
            }
            case '&':
                owner.startAction((short) line.charAt(1), (short) line.charAt(2), (short) line.charAt(3), line.substring(4));
                pc++;
                waiting = true;
                return;
            case '\'':
                owner.enterGame(false);
                pc++;
                return;
            // "name,value" — set an NPC's portrait
            case '(': {
                int comma = line.lastIndexOf(',');
                String name = line.substring(1, comma);
                String value = line.substring(comma + 1);
                int pIdx;
                if ((pIdx = Npc.indexOf(name)) != -1) {
                    Npc.portraits[pIdx] = value;
                }
                pc++;
                return;
            }
            case ')':
                if (line.charAt(1) == '\u0005') {
                    owner.setMenu(5);
                } else if (line.charAt(1) == '\u0007') {
                    owner.setMenu(7);
                } else if (line.charAt(1) == '\t') {
                    waiting = true;
                } else {
                    owner.closeDialogue();
                }
                pc++;
                return;
            case '*':
                owner.showMessage(line.substring(1), 1);
                pc++;
                return;
            // Open an external web page
            case '+':
                try {
                    GameCanvas.midlet.platformRequest("http://" + line.substring(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pc++;
                break;
            // Show a task in the task list, or take it off once done
            case ',':
                TaskManager.showTask(line.substring(1));
                pc++;
                return;
            case '-':
                TaskManager.endTask(line.substring(1));
                pc++;
                return;
            default:
                break;
        }
    }
}
