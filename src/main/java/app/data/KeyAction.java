/*
 * Each game action carries one integer key code in keyCode; NO_ACTION's -999 matches no other
 * constant.
 */
package app.data;

public enum KeyAction {

	MOVE_FORWARD(22),

	MOVE_BACKWARD(21),

	ACTION_UP(19),

	ACTION_DOWN(20),

	SELECT(66),

	Back(4),

	BOOST(32),

	BREAK(47),
	
	MOVE_ACCELERATE(29),

	JUMP(62),
	
	RESTART_FROM_CHECKPOINT(35),

	NO_ACTION(-999);


	KeyAction(int keyCode) {
		this.keyCode = keyCode;
	}

	public int keyCode;
}
