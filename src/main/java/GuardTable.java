/**
 * The values that the guarded methods of GameScreen and DartGame compare their guardKey and
 * integrityCheck fields with. keys holds GameScreen.guardKey0 to 7, checks 8 to 13 hold
 * DartGame.integrityCheck8 to 13; checks 0 to 7 are read by no one.
 */
public final class GuardTable
{
    public static final int[] keys = {43561, 46693, 20527, 26628, 52229, 46520, 24651, 56484};
    public static final int[] checks = {0, 0, 0, 0, 0, 0, 0, 0, 52405, 20357, 13950, 821, 43561, 61917};
}
