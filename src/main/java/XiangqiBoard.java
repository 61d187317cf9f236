/**
 * Models a 9-by-10 board as a flat row-major array of piece codes, with drawing coordinates for
 * each cell; the constructor sets the half cell and margins before calling initBoard, which relies
 * on them.
 */
final class XiangqiBoard {
    ///棋盘的数据模型，从上排到下排、每排从左往右排列。
    int[] pieces;
    ///象棋总格数
    int cellCount = 90;

    ///格子长宽
    int cellSize = 30;
    int halfCell = cellSize / 2;

    ///棋子绘制位置（交点坐标减去半格）
    int[] xCoords;
    int[] yCoords;

    ///左上角边距
    int marginX;
    int marginY;

    public XiangqiBoard(int cellSize) {
        this.cellSize = cellSize;
        halfCell = this.cellSize / 2;

        // With cellSize 30, marginX is 45 and marginY 60.
        marginX = (int)(1.5f * cellSize);
        marginY = cellSize + cellSize;

        pieces = new int[cellCount];
        xCoords = new int[cellCount];
        yCoords = new int[cellCount];

        //初始化棋盘
        initBoard();
    }

    ///初始化棋局为初始位置，上方一侧为负值，下方一侧为正值
    public final void initBoard() {
        for (int it = 0; it < cellCount; ++it){
            pieces[it] = 0;
            //设置棋子绘制坐标
            xCoords[it] = it % 9 * cellSize + marginX - halfCell;
            // For cell 10 (row 1, column 1) at cellSize 30: x = 30+45-15 = 60, y = 30+60-15 = 75.
            yCoords[it] = it / 9 * cellSize + marginY - halfCell;
        }
        // Each top piece at index i mirrors a bottom piece at 89 minus i, e.g. 4 and 85.
        pieces[4] = -1; pieces[85] = 1;  //将/帅
        pieces[3] = pieces[5] = -2; pieces[84] = pieces[86] = 2;   //士
        pieces[2] = pieces[6] = -3; pieces[83] = pieces[87] = 3;  //象
        pieces[0] = pieces[8] = -4; pieces[81] = pieces[89] = 4;  //车
        pieces[1] = pieces[7] = -5; pieces[82] = pieces[88] = 5;  //马
        // Index is row times 9 plus column, so 19 is row 2, column 1.
        pieces[19] = pieces[25] = -6; pieces[64] = pieces[70] = 6; //炮
        // Pawns stand on rows 3 and 6, columns 0, 2, 4, 6 and 8.
        pieces[27] = pieces[29] =
                pieces[31] = pieces[33] = pieces[35] = -7;            //兵
        pieces[54] = pieces[56] =
                pieces[58] = pieces[60] = pieces[62] = 7;            //卒
    }
}
