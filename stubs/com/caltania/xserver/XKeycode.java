// Stand-in for the Wine container engine's X keycodes (com.caltania.xserver.XKeycode), which are not
// part of this project: the common and keypad keys, with the X11 keycodes of a standard evdev keyboard
// (evdev code + 8).
package com.caltania.xserver;

/** X keycodes. */
public enum XKeycode {
    KEY_ESC(9), KEY_1(10), KEY_2(11), KEY_3(12), KEY_4(13), KEY_5(14), KEY_6(15), KEY_7(16), KEY_8(17),
    KEY_9(18), KEY_0(19), KEY_BKSP(22), KEY_TAB(23), KEY_Q(24), KEY_W(25), KEY_E(26), KEY_R(27), KEY_T(28),
    KEY_Y(29), KEY_U(30), KEY_I(31), KEY_O(32), KEY_P(33), KEY_ENTER(36), KEY_CTRL_L(37), KEY_A(38),
    KEY_S(39), KEY_D(40), KEY_F(41), KEY_G(42), KEY_H(43), KEY_J(44), KEY_K(45), KEY_L(46), KEY_SHIFT_L(50),
    KEY_Z(52), KEY_X(53), KEY_C(54), KEY_V(55), KEY_B(56), KEY_N(57), KEY_M(58), KEY_ALT_L(64),
    KEY_SPACE(65), KEY_UP(111), KEY_LEFT(113), KEY_RIGHT(114), KEY_DOWN(116),
    KEY_KP_MULTIPLY(63), KEY_KP_7(79), KEY_KP_8(80), KEY_KP_9(81), KEY_KP_SUBTRACT(82), KEY_KP_4(83), KEY_KP_5(84),
    KEY_KP_6(85), KEY_KP_ADD(86), KEY_KP_1(87), KEY_KP_2(88), KEY_KP_3(89), KEY_KP_0(90), KEY_KP_DEL(91),
    KEY_KP_ENTER(104), KEY_KP_DIVIDE(106);

    public final byte id;

    XKeycode(int id) {
        this.id = (byte) id;
    }
}
