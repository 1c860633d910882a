/*
 * Keeps the task list read from /task.bin, which holds a count byte followed by an id and a text
 * per task, with one state byte per task. showTask sets a state to 1, endTask and clearTasks set
 * states to 0, and saveTasks and restoreTasks store and reload the states under the name task.
 * getTaskDescriptions wraps the text of every task in state 1 to width 210, filling in one counter
 * placeholder first.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import com.game5u.util.FileStore;

public final class TaskManager {
	private static String[] taskIds;
	private static String[] taskTexts;
	public static byte[] taskStates;

	public static void loadTasks() {		
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/task.bin")); //$NON-NLS-1$
		try {
			// The count is read as a signed byte, so at most 127 tasks.
			taskStates = new byte[dis.readByte()];
			taskIds = new String[taskStates.length];
			taskTexts = new String[taskStates.length];
			for (int i = 0; i < taskIds.length; i++) {
				taskIds[i] = FileStore.readString(dis);
				taskTexts[i] = FileStore.readString(dis);
			}
			dis.close();
		} catch (Exception e) {
			// 忽略
		}	
	}
	
	/**
	 * Unknown ids return -1, which showTask and endTask ignore.
	 */
	public static final int indexOfTask(String id) {		
		for (int i = 0; i < taskIds.length; i++) {
			if (id.equals(taskIds[i])) {
				return i;
			}
		}
		return -1;
	}

	public static void saveTasks() {
		FileStore.transfer(false, taskStates, "task"); //$NON-NLS-1$
	}

	public static void restoreTasks() {
		byte[] taskData = FileStore.transfer(true, null, "task"); //$NON-NLS-1$
		
		if (taskData != null) {
			// Copies only as many states as both arrays hold, so saved data of another length
			// still loads.
			for (int i = 0; i < taskData.length && i < taskStates.length; i++) {
				taskStates[i] = taskData[i];
			}
		}
	}
	
	public static void showTask(String id) {
		int index = indexOfTask(id);
		if (index != -1) {
			taskStates[index] = 1;
		}
	}
	
	public static void endTask(String id) {		
		int index = indexOfTask(id);
		if (index != -1) {
			taskStates[index] = 0;
		}
	}
	
	/** 清空任务列表. */
	public static void clearTasks() {
		for (int i = 0; i < taskStates.length; i++) {
			taskStates[i] = 0;
		}
	}

	public static String[] getTaskDescriptions() {
		Vector lines = new Vector();
		
		for (int i = 0; i < taskStates.length; i++) {
			if (taskStates[i] == 1) {
				String taskText = taskTexts[i];
				int startPos;
				
				// Only the first $ pair is replaced. In "Kill $Gwolf$ now" the prefix G looks up
				// wolf in FlagIndex.killCounts, and the text becomes "Kill 3 now" for a count of
				// 3. W reads the player's count of that item, and any other prefix or unknown name
				// gives 0.
				if ((startPos = taskText.indexOf('$')) != -1) {
					int endPos = taskText.indexOf('$', startPos + 1);
					String substring = taskText.substring(startPos, endPos + 1);
					char prefixChar = substring.charAt(1);
					String identifier = substring.substring(2, substring.length() - 1);
					byte value = 0;
					
					if (prefixChar == 'G') {
						int flagIndex = 0;
						
						if ((flagIndex = FlagIndex.indexOf(identifier)) != -1) {
							value = FlagIndex.killCounts[flagIndex];
						}
					} else if (prefixChar == 'W') {
						int itemIndex = 0;
						
						if ((itemIndex = Goods.indexOfGoods(identifier)) != -1) {
							value = GameCanvas.player.items[itemIndex];
						}
					}
					
					StringBuffer transformed = new StringBuffer();
					
					transformed.append(taskText.substring(0, startPos));
					transformed.append(value);
					transformed.append(taskText.substring(endPos + 1));
					taskText = transformed.toString();
				}				
				
				String[] wrappedLines = FileStore.wrapText(GameCanvas.smallFont, taskText, 210);

				for (int j = 0; j < wrappedLines.length; j++) {
					lines.addElement(wrappedLines[j]);
				}
			}
		}
		
		if (lines.size() == 0) {
			return new String[] { "没有任务" }; //$NON-NLS-1$
		}
		
		String[] result = new String[lines.size()];
	
		lines.copyInto(result);
		return result;
	}
}
