package com.telsafen.android.solitaires;

public abstract class Condition {

    /**
     * Функция возвращает максимально возможное количество карт в подстопке, отвечающие
     * заданного условию
     *
     * @param pile
     *        - стопка, для которой вычисляется максимально возможное количество подряд идущих карт
     *
     * @return Максимально возможное количество карт
     */
    int getMaxSize(Pile pile) {
        // Default: no size limit.
        return Integer.MAX_VALUE;
    }

    /**
     * Функция возвращает true, если условие является ограничением на количество карт в стопке
     *
     * @param pile
     *        - стопка для которой проверяется условие
     *
     * @return true если условие является ограничением на количество карт в стопке и false в противном случае.
     */
    boolean isMaxSizeCondition(Pile pile) {
        return false;
    }

    /**
     * The count is stored minus one. A top count of one reads a second count: one item loads a
     * ConditionElement, and more load a group built with false. A larger top count loads a group
     * built with true.
     */
    static final Condition Load(Game game) {
        Condition condition;
        int count = game.mSource.mRule.getInt(1, 3) + 1;
        switch (count) {
            case 0:
                condition = new ConditionEmpty();
                break;

            case 1:
                count = game.mSource.mRule.getInt(3, 5) + 1;
                switch (count) {
                    case 0:
                        condition = new ConditionEmpty();
                        break;

                    case 1:
                        condition = new ConditionElement(game);
                        break;

                    default: {
                        condition = new ConditionGroup(game, count, false);
                    }
                }
                break;

            default:
                condition = new ConditionGroup(game, count, true);
        }

        return condition;
    }

    abstract boolean Examine(int cardMask, int pileNumber, PileGroup groupFrom);
}
