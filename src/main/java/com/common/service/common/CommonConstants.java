/*
 * Holds the integer and string codes that the hardware methods accept and return, each group a
 * nested class of static final fields inside an interface. CommonUtil compares its arguments
 * against these codes and turns them into the values that PosUtil, the power managers or the
 * serial LedControl expect. For example, RelayType.RELAY_2 becomes relay 2 and
 * GPIOLevel.HIGH_LEVEL becomes 1. The same number can appear in more than one group: ConnectType
 * and ReaderType hold identical values, and 20000020 is both RSTTLType.TTL_1 and
 * WiegandType.WG_SPECIAL. A code therefore only has meaning together with the method that takes
 * it.
 */
package com.common.service.common;

public interface CommonConstants {

    /**
     * Sensor ids passed to CommonUtil.getPriximitySensorStatus. Ids 11 to 13 are read through the
     * native getSensorJNI and all others through PosUtil. The method tests a range rather than
     * each value, so the three camera temperature ids must stay contiguous.
     */
    class SensorType {
        //机身防拆
        public static final int TAMPER_SENSOR = 1;
        //人体红外感应
        public static final int INFRARED_SENSOR = 0;

        //脉冲开关-机械按键
        public static final int PHYSICALKEY_SENSOR = 2;
        //脉冲开关-磁敏电路
        public static final int MAGNETICSENSITIVECIRCUIT_SENSOR = 3;

        //环境亮度感应
        public static final int LIGHT_SENSOR = 4;
        //可拆卸配件防检
        public static final int SUMP_TAMPER_SENSOR = 5;
        //震动传感器
        public static final int WAVE_SENSOR = 6;

        // 仓门感应器
        public static final int DOOR_SENSOR = 7;
        // 锁仓感应器
        public static final int DOOR_LOCK_SENSOR = 8;

        //钱箱电磁感应电路1
        public static final int MAGNETICINDUCTIONCIRCUIT_SENSOR_1 = 9;
        //钱箱电磁感应电路2
        public static final int MAGNETICINDUCTIONCIRCUIT_SENSOR_2 = 10;

        //RGB视觉摄像头温度传感器
        public static final int RGBCAMERA_TEMPERATURESENSOR = 11;
        //右视觉摄像头温度传感器
        public static final int RIGHTCAMERA_TEMPERATURESENSOR = 12;
        //左视觉摄像头温度传感器
        public static final int LEFTCAMERA_TEMPERATURESENSOR = 13;

    }

    //钱箱类型
    class MoneyBoxType {
        //钱箱1
        public static final int MoneyBox_1 = 1;
        //钱箱2
        public static final int MoneyBox_2 = 2;
        //钱箱3
        public static final int MoneyBox_3 = 3;
    }

    class ConnectType {
        // USB连接方式
        public static final int USB = 20000018;
        // Serial连接方式
        public static final int SERIAL = 20000019;
    }

    class WalletOperate {
        // 加钱
        public static final int ADD = 1;
        // 减钱
        public static final int SUB = 2;
    }

    /**
     * These codes are strings rather than ints, so compare them with equals.
     */
    class CardType {
        // CPU卡
        public static final String CPU = "CPU";
        // M1卡
        public static final String MifareClassic = "M1";
    }

    class PasswordType {
        public static final int KEYA = 0;
        public static final int KEYB = 1;
    }

    class RSTTLType {
        public static final int TTL_1 = 20000020;
        public static final int TTL_2 = 20000021;
    }

    class ReaderType {
        // USB连接方式
        public static final int USB = 20000018;
        // Serial连接方式
        public static final int SERIAL = 20000019;
    }

    /**
     * CommonUtil.setRelayPower maps these codes to relays 1 to 4 one by one, since the codes are
     * not sequential (RELAY_4 follows RELAY_3 with a gap). Any other value falls back to relay 1.
     */
    class RelayType {
        // 继电器1
        public static final int RELAY_1 = 20000015;
        // 继电器2
        public static final int RELAY_2 = 20000016;
        // 继电器3
        public static final int RELAY_3 = 20000017;
        // 继电器4
        public static final int RELAY_4 = 20000023;
    }

    /**
     * Mode values for the native setRS485StatusJNI; its stream argument comes from RS485Type.
     */
    class RSMode {
        // 接收模式
        public static final int RECV_MODE = 20000014;
        // 发送模式
        public static final int SEND_MODE = 20000013;
    }

    class RS485Type {
        // RS485-1
        public static final int RS485_1 = 20000011;
        // RS485-2
        public static final int RS485_2 = 20000012;
    }

    class RS232Type {
        // RS232-1
        public static final int RS232_1 = 20000009;
        // RS232-2
        public static final int RS232_2 = 20000010;
    }

    /**
     * Raw GPIO numbers passed unchanged to PosUtil as the pin argument.
     */
    class GPIOType {
        // GPIO41
        public static final int GPIO41 = 41;
        // GPIO144
        public static final int GPIO144 = 144;
        // GPIO145
        public static final int GPIO145 = 145;
        // GPIO152
        public static final int GPIO152 = 152;
    }

    /**
     * setGPIOLevel sends these to PosUtil as 0 and 1, and getGPIOStatus maps a read level back to
     * them.
     */
    class GPIOLevel {
        /** LOW_LEVEL */
        public static final int LOW_LEVEL = 20000007;
        /** HIGH_LEVEL */
        public static final int HIGH_LEVEL = 20000008;
    }

    /**
     * setGPIOControl sends these as PosUtil.GPIO_STATUS_INPUT and GPIO_STATUS_OUTPUT, and
     * getGPIOStatus maps a read direction back to them.
     */
    class GPIODirection {
        /** INPUT */
        public static final int INPUT = 20000005;
        /** OUTPUT */
        public static final int OUTPUT = 20000006;
    }

    class InputStatus {
        /** IO1 */
        public static final int SWITCH_OPEN_INPUT1 = 20000003;
        /** IO2 */
        public static final int SWITCH_OPEN_INPUT2 = 20000004;
    }

    /**
     * Strings handed unchanged to PosUtil.switchInputType by the deprecated switchInput methods.
     */
    class InputType {
        /** wiegand_input */
        public static final String WIEGAND_INPUT = "wiegand_input";
        /** wiegand_output */
        public static final String WIEGAND_OUTPUT = "wiegand_output";
        /** door_input */
        public static final String DOOR_INPUT = "door_input";
    }

    /**
     * setWiegandDirection sends INPUT as 0 and OUTPUT as 1 to PosUtil.setWgStatus and returns -1
     * for anything else.
     */
    class WiegandDirection {
        /** INPUT */
        public static final int INPUT = 20000021;
        /** OUTPUT */
        public static final int OUTPUT = 20000022;
    }

    /**
     * wiegandSend stores the type it was given in CommonUtil.mWiegandType, which also decides how
     * received Wiegand data is decoded. WG_SPECIAL is sent as a bit string; the other two are sent
     * as a number.
     */
    class WiegandType {
        /** WG_26 */
        public static final int WG_26 = 20000000;
        /** WG_34 */
        public static final int WG_34 = 20000001;
        /** special Wiegand */
        public static final int WG_SPECIAL = 20000020;
    }

    /**
     * On the serial LedControl, GREEN, RED and YELLOW fill a three-byte payload, while fill lights
     * accept only BLUE or WHITE.
     */
    class LedColor {

        /**
         * WHITE_LED
         */
        public static final int WHITE_LED = 1;
        /**
         * RED_LED
         */
        public static final int RED_LED = 2;
        /**
         * GREEN_LED
         */
        public static final int GREEN_LED = 3;
        /**
         * BLUE_LED
         */
        public static final int BLUE_LED = 4;

        /**
         * YELLOW_LED
         */
        public static final int YELLOW_LED = 5;

        /**
         * ORANGE_LED
         */
        public static final int ORANGE_LED = 6;
    }

    /**
     * Codes are grouped by hundreds: 1001xx are color LEDs, 1002xx fill lights and 1003xx IR and
     * laser LEDs. Only COLOR_LED_1 to 4 and FILL_LIGHT_1 to 3 have a serial command in LedControl;
     * other codes make setControl return 61448.
     */
    class LedType {

        /**
         * COLOR_LED_1
         */
        public static final int COLOR_LED_1 = 100101;
        /**
         * COLOR_LED_2
         */
        public static final int COLOR_LED_2 = 100102;
        /**
         * COLOR_LED_3
         */
        public static final int COLOR_LED_3 = 100103;
        /**
         * COLOR_LED_4
         */
        public static final int COLOR_LED_4 = 100104;
        /**
         * COLOR_LED_5
         */
        public static final int COLOR_LED_5 = 100105;

        /**
         * LASER_LED_1
         */
        public static final int LASER_LED_1 = 100303;
        /**
         * LASER_LED_2
         */
        public static final int LASER_LED_2 = 100304;
        /**
         * IR_LED_1
         */
        public static final int IR_LED_1 = 100301;
        /**
         * IR_LED_2
         */
        public static final int IR_LED_2 = 100302;

        /**
         * FILL_LIGHT_1
         */
        public static final int FILL_LIGHT_1 = 100201;
        /**
         * FILL_LIGHT_2
         */
        public static final int FILL_LIGHT_2 = 100202;
        /**
         * FILL_LIGHT_3
         */
        public static final int FILL_LIGHT_3 = 100203;
        /**
         * FILL_LIGHT_4
         */
        public static final int FILL_LIGHT_4 = 100204;
    }
}
