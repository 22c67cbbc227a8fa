package org.norredex.nativescript_animated_circle;

public final class R {

    public static final class attr {
        public static final int cpv_autoTextColor = 2130903195;
        public static final int cpv_autoTextSize = 2130903196;
        public static final int cpv_barColor = 2130903197;
        public static final int cpv_barColor1 = 2130903198;
        public static final int cpv_barColor2 = 2130903199;
        public static final int cpv_barColor3 = 2130903200;
        public static final int cpv_barStartEndLine = 2130903201;
        public static final int cpv_barStartEndLineColor = 2130903202;
        public static final int cpv_barStartEndLineSweep = 2130903203;
        public static final int cpv_barStartEndLineWidth = 2130903204;
        public static final int cpv_barStrokeCap = 2130903205;
        public static final int cpv_barWidth = 2130903206;
        public static final int cpv_blockCount = 2130903207;
        public static final int cpv_blockScale = 2130903208;
        public static final int cpv_decimalFormat = 2130903209;
        public static final int cpv_direction = 2130903210;
        public static final int cpv_fillColor = 2130903211;
        public static final int cpv_innerContourColor = 2130903212;
        public static final int cpv_innerContourSize = 2130903213;
        public static final int cpv_maxValue = 2130903214;
        public static final int cpv_maxValueAllowed = 2130903215;
        public static final int cpv_minValueAllowed = 2130903216;
        public static final int cpv_outerContourColor = 2130903217;
        public static final int cpv_outerContourSize = 2130903218;
        public static final int cpv_rimColor = 2130903219;
        public static final int cpv_rimWidth = 2130903220;
        public static final int cpv_roundToBlock = 2130903221;
        public static final int cpv_roundToWholeNumber = 2130903222;
        public static final int cpv_seekMode = 2130903223;
        public static final int cpv_showTextInSpinningMode = 2130903224;
        public static final int cpv_showUnit = 2130903225;
        public static final int cpv_spin = 2130903226;
        public static final int cpv_spinBarLength = 2130903227;
        public static final int cpv_spinColor = 2130903228;
        public static final int cpv_spinSpeed = 2130903229;
        public static final int cpv_startAngle = 2130903230;
        public static final int cpv_text = 2130903231;
        public static final int cpv_textColor = 2130903232;
        public static final int cpv_textMode = 2130903233;
        public static final int cpv_textScale = 2130903234;
        public static final int cpv_textSize = 2130903235;
        public static final int cpv_textTypeface = 2130903236;
        public static final int cpv_unit = 2130903237;
        public static final int cpv_unitColor = 2130903238;
        public static final int cpv_unitPosition = 2130903239;
        public static final int cpv_unitScale = 2130903240;
        public static final int cpv_unitSize = 2130903241;
        public static final int cpv_unitToTextScale = 2130903242;
        public static final int cpv_unitTypeface = 2130903243;
        public static final int cpv_value = 2130903244;

        private attr() {
        }
    }

    public static final class id {
        public static final int Both = 2131230721;
        public static final int Butt = 2131230722;
        public static final int CCW = 2131230723;
        public static final int CW = 2131230725;
        public static final int End = 2131230726;
        public static final int None = 2131230729;
        public static final int Percent = 2131230730;
        public static final int Round = 2131230731;
        public static final int Square = 2131230734;
        public static final int Start = 2131230735;
        public static final int Text = 2131230736;
        public static final int Value = 2131230737;
        public static final int bottom = 2131230773;
        public static final int left_bottom = 2131230869;
        public static final int left_top = 2131230870;
        public static final int right_bottom = 2131230915;
        public static final int right_top = 2131230918;
        public static final int top = 2131230980;

        private id() {
        }
    }

    public static final class styleable {
        public static final int CircleProgressView_cpv_autoTextColor = 0;
        public static final int CircleProgressView_cpv_autoTextSize = 1;
        public static final int CircleProgressView_cpv_barColor = 2;
        public static final int CircleProgressView_cpv_barColor1 = 3;
        public static final int CircleProgressView_cpv_barColor2 = 4;
        public static final int CircleProgressView_cpv_barColor3 = 5;
        public static final int CircleProgressView_cpv_barStartEndLine = 6;
        public static final int CircleProgressView_cpv_barStartEndLineColor = 7;
        public static final int CircleProgressView_cpv_barStartEndLineSweep = 8;
        public static final int CircleProgressView_cpv_barStartEndLineWidth = 9;
        public static final int CircleProgressView_cpv_barStrokeCap = 10;
        public static final int CircleProgressView_cpv_barWidth = 11;
        public static final int CircleProgressView_cpv_blockCount = 12;
        public static final int CircleProgressView_cpv_blockScale = 13;
        public static final int CircleProgressView_cpv_decimalFormat = 14;
        public static final int CircleProgressView_cpv_direction = 15;
        public static final int CircleProgressView_cpv_fillColor = 16;
        public static final int CircleProgressView_cpv_innerContourColor = 17;
        public static final int CircleProgressView_cpv_innerContourSize = 18;
        public static final int CircleProgressView_cpv_maxValue = 19;
        public static final int CircleProgressView_cpv_maxValueAllowed = 20;
        public static final int CircleProgressView_cpv_minValueAllowed = 21;
        public static final int CircleProgressView_cpv_outerContourColor = 22;
        public static final int CircleProgressView_cpv_outerContourSize = 23;
        public static final int CircleProgressView_cpv_rimColor = 24;
        public static final int CircleProgressView_cpv_rimWidth = 25;
        public static final int CircleProgressView_cpv_roundToBlock = 26;
        public static final int CircleProgressView_cpv_roundToWholeNumber = 27;
        public static final int CircleProgressView_cpv_seekMode = 28;
        public static final int CircleProgressView_cpv_showTextInSpinningMode = 29;
        public static final int CircleProgressView_cpv_showUnit = 30;
        public static final int CircleProgressView_cpv_spin = 31;
        public static final int CircleProgressView_cpv_spinBarLength = 32;
        public static final int CircleProgressView_cpv_spinColor = 33;
        public static final int CircleProgressView_cpv_spinSpeed = 34;
        public static final int CircleProgressView_cpv_startAngle = 35;
        public static final int CircleProgressView_cpv_text = 36;
        public static final int CircleProgressView_cpv_textColor = 37;
        public static final int CircleProgressView_cpv_textMode = 38;
        public static final int CircleProgressView_cpv_textScale = 39;
        public static final int CircleProgressView_cpv_textSize = 40;
        public static final int CircleProgressView_cpv_textTypeface = 41;
        public static final int CircleProgressView_cpv_unit = 42;
        public static final int CircleProgressView_cpv_unitColor = 43;
        public static final int CircleProgressView_cpv_unitPosition = 44;
        public static final int CircleProgressView_cpv_unitScale = 45;
        public static final int CircleProgressView_cpv_unitSize = 46;
        public static final int CircleProgressView_cpv_unitToTextScale = 47;
        public static final int CircleProgressView_cpv_unitTypeface = 48;
        public static final int CircleProgressView_cpv_value = 49;
        public static final int[] CircleProgressView = {R.attr.cpv_autoTextColor, R.attr.cpv_autoTextSize, R.attr.cpv_barColor, R.attr.cpv_barColor1, R.attr.cpv_barColor2, R.attr.cpv_barColor3, R.attr.cpv_barStartEndLine, R.attr.cpv_barStartEndLineColor, R.attr.cpv_barStartEndLineSweep, R.attr.cpv_barStartEndLineWidth, R.attr.cpv_barStrokeCap, R.attr.cpv_barWidth, R.attr.cpv_blockCount, R.attr.cpv_blockScale, R.attr.cpv_decimalFormat, R.attr.cpv_direction, R.attr.cpv_fillColor, R.attr.cpv_innerContourColor, R.attr.cpv_innerContourSize, R.attr.cpv_maxValue, R.attr.cpv_maxValueAllowed, R.attr.cpv_minValueAllowed, R.attr.cpv_outerContourColor, R.attr.cpv_outerContourSize, R.attr.cpv_rimColor, R.attr.cpv_rimWidth, R.attr.cpv_roundToBlock, R.attr.cpv_roundToWholeNumber, R.attr.cpv_seekMode, R.attr.cpv_showTextInSpinningMode, R.attr.cpv_showUnit, R.attr.cpv_spin, R.attr.cpv_spinBarLength, R.attr.cpv_spinColor, R.attr.cpv_spinSpeed, R.attr.cpv_startAngle, R.attr.cpv_text, R.attr.cpv_textColor, R.attr.cpv_textMode, R.attr.cpv_textScale, R.attr.cpv_textSize, R.attr.cpv_textTypeface, R.attr.cpv_unit, R.attr.cpv_unitColor, R.attr.cpv_unitPosition, R.attr.cpv_unitScale, R.attr.cpv_unitSize, R.attr.cpv_unitToTextScale, R.attr.cpv_unitTypeface, R.attr.cpv_value};

        private styleable() {
        }
    }

    private R() {
    }
}
