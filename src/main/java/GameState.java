/*
 * Holds and advances the simulation of a tile-based building game: placed units, the workers each
 * unit owns, resource stocks, score and the stage and progress counters. It also saves and loads
 * all of this through MIDP record stores. buildAt and addUnit place a unit that is waiting to
 * start. update activates units, runs their recipes, checks milestones, times workers at work,
 * gives kind-80 workers jobs and rolls random map events. updateWorkers moves each worker through
 * its states with moveWorker, chooseDirection and the find methods. Units and workers sit packed
 * in fixed arrays and workers refer to their unit by index, which removeUnitAt must keep
 * consistent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Units and workers are fixed-size primitive records addressed by field index rather than objects;
 * the field meanings are listed on update, and most methods reach the canvas, map and text through
 * global.
 */
public class GameState {

    /**
     * buildAt indexes this by canvas.buildType, so it holds one entry for each of the 17 unit
     * types that typeCounts counts.
     */
    public static final byte[][][] buildCosts;
    /**
     * Indexed by unit type: the resource a kind-80 worker carries to the start point for each
     * output it takes from a unit, then added to resources on delivery.
     */
    public static final int[] unitProducts;
    /**
     * unitRecipes[type][0] is {output resource, amount made per production}, and [1] and [2] are
     * {input resource, amount needed}; resource 0 means an empty entry, and the stock of inputs
     * [1] and [2] is kept in unit fields 6 and 7.
     */
    public static final byte[][][] unitRecipes;
    
    // Unit records, 8 bytes each
    public byte[][] units;
    
    // Worker records, 12 shorts each
    public short[][] workers;
    
    // Current worker count
    public int workerCount;
    
    // Slot in resources that mirrors the worker count
    public int countIndex = 15;
    
    // Current resource counts
    public short[] resources = new short[countIndex + 2];
    
    /**
     * Set to 1 by reset, then raised to 2, 3 and 4 by progress steps 3, 6 and 10 in update.
     */
    public int stage;
    /**
     * Index of the next milestone update checks, from 0 up to 11; it also selects the tip text
     * shown after each step, and showCongratulations treats 11 as every step passed.
     */
    public int progress;
    
    /**
     * Raised by 10 for each unit addUnit places and by 50 each time a type-16 unit uses 5 inputs.
     */
    public int score;
    /**
     * Only stored and restored with the options record; loadOptions draws a random value when that
     * record can't be read.
     */
    public int seed;
    /**
     * Recomputed on every update call as 16 plus a day bonus capped at 16, so it ranges from 16 to
     * 32 out of 256.
     */
    public int spawnRate;
    
    // Unit counts per type
    public int[] typeCounts;
    
    /**
     * Shared hub through which this class reaches the canvas, the map arrays and the localized
     * text.
     */
    public Global global;
    
    /**
     * Units in use fill indices 0 to unitCount-1; addUnit stops at 120.
     */
    public int unitCount;
    
    /**
     * Read by showGameOver to choose which loss text follows the failure text.
     */
    public boolean byHurricane;
    /**
     * Set by both end screens and cleared by reset.
     */
    public boolean ended;    
    
    // Save record store reference
    public RecordStore store;    
    
    /**
     * Each of these three chances is compared in update against a fresh random value masked to
     * 0..255, so a value of 64 fires on about one tick in four; only glacierChance goes into the
     * save record.
     */
    public int glacierChance;    
    public int desertChance;
    public int seaChance;
    
    /**
     * The array sizes set here are the limits that addUnit and addWorker check before adding a
     * record.
     */
    public GameState(Global global)
    {
        // 240 worker slots are two per unit for the 120 units addUnit allows.
        this.units = new byte[120][8];
        // One counter for each unit type, 0 to 16.
        this.typeCounts = new int[17];
        this.workers = new short[240][12];
        this.global = global;
    }
    
    /**
     * Leaves global null, so calling any method that goes through global on this instance throws
     * until global is assigned.
     */
    public GameState()
    {
        this.units = new byte[120][8];
        this.typeCounts = new int[17];
        this.workers = new short[240][12];
    }
    
    /**
     * Pays the costs of the current buildType type from resources, sets the given cell to 45,
     * clears bit 0x1 on the 45-cell neighbourhood around it, then places a new unit at the cursor
     * through addUnit.
     */
    public void buildAt(final int col, final int row)
    {
        // Only cost slots whose resource index is above 0 are charged, and the stock is not
        // compared with the cost here. Example: build type 13 takes 3 from resources[2] and 4 from
        // resources[3].
        for (int req = 0; req < 3; req++)
        {
            final byte resType = GameState.buildCosts[this.global.canvas.buildType][req][0];
            if (resType > 0)
            {
                resources[resType] -= GameState.buildCosts[this.global.canvas.buildType][req][1];
            }
        }
        // Value 45 holds until the unit activates in update, which writes the unit's icon over the
        // cell of the unit's own position.
        this.global.map.cells[row][col] = 45;
        
        // This shape, a 7x7 square without its four corner cells, is the same one every find
        // method scans, so the cleared bits cover the area the unit's workers search.
        for (int dy = -3; dy <= 3; dy++)
        {
            int dxMin = -3;
            int dxMax = 3;
            if (dy == -3 || dy == 3)
            {
                dxMin = -2;
                dxMax = 2;
            }
            for (int dx = dxMin; dx <= dxMax; dx++)
            {
                // Cells beyond the array bounds, such as negative rows or columns, throw and the
                // exception is swallowed, so the shape is clipped at the map border.
                try
                {
                    this.global.map.cellFlags[row + dy][col + dx] &= 0xFE;
                }
                catch (Exception ex2) {}
            }
        }
        this.addUnit();
    }
    
    /**
     * Rebuilds typeCounts from scratch over units 0 to unitCount-1; update calls it before the
     * milestone checks, which read the counts, and again at the end of the tick.
     */
    public void countUnits()
    {
        for (int t = 0; t < 17; t++)
        {
            typeCounts[t] = 0;
        }
        for (int u = 0; u < unitCount; u++)
        {
            // A type byte outside 0..16 would index past the 17 counters and throw.
            typeCounts[units[u][2]]++;
        }
    }
    
    /**
     * One game tick. Unit fields: 0 column, 1 row, 2 type, 3 activation timer, 5 output stock, 6
     * and 7 stock of the recipe's first and second input. Worker fields: 0 and 1 pixel position, 2
     * carried resource, 3 owning unit, 4 work timer, 5 and 6 target pixel, 7 direction, 8 kind (a
     * unit type or 80), 9 state, 10 and 11 current cell.
     */
    public void update()
    {
        // Units are walked from the top index down; each is either activated or, once in service,
        // run through its recipe for this tick.
        for (int unit = this.unitCount - 1; unit >= 0; unit--)
        {
            int timer = this.units[unit][3];
            // A new unit waits one tick with timer 0. On the tick the timer reaches 1, the unit is
            // drawn on the map, its cell loses the 0x4 bit that addUnit set, and its workers
            // start. The timer never drops back below 1, so this runs once per unit.
            if (timer < 1)
            {
                timer++;
                this.units[unit][3] = (byte)timer;
                if (timer == 1)
                {
                    this.global.map.cells[this.units[unit][1]][this.units[unit][0]] = GameCanvas.iconIndices[this.units[unit][2]];
                    this.global.map.cellFlags[this.units[unit][1]][this.units[unit][0]] &= 0xFB;
                    // Activation adds the pair in a fixed order: first the worker of the unit's
                    // own type, then the kind-80 worker.
                    this.addWorker(this.units[unit][2], this.units[unit][0] * 22, this.units[unit][1] * 22, unit);
                    this.addWorker(80, this.units[unit][0] * 22, this.units[unit][1] * 22, unit);
                }
            }
            else
            {
                final byte unitType = this.units[unit][2];
                // Types 7 to 9 produce through their workers in updateWorkers, not here. Type 16
                // only turns input into score, and its 5 must match unitRecipes[16][1][1].
                if ((unitType >= 7 && unitType <= 9) || unitType == 16)
                {
                    if (unitType == 16 && this.units[unit][6] >= 5)
                    {
                        this.units[unit][6] -= 5;
                        this.score += 50;
                    }
                }
                else
                {
                    // Every other type makes one batch per tick whenever both input stocks cover
                    // the recipe, and a type whose output resource is 0 never produces here.
                    final byte producedType = GameState.unitRecipes[this.units[unit][2]][0][0];
                    final byte producedAmount = GameState.unitRecipes[this.units[unit][2]][0][1];
                    final byte input1Type = GameState.unitRecipes[this.units[unit][2]][1][0];
                    final byte input1Amount = GameState.unitRecipes[this.units[unit][2]][1][1];
                    final byte input2Type = GameState.unitRecipes[this.units[unit][2]][2][0];
                    final byte input2Amount = GameState.unitRecipes[this.units[unit][2]][2][1];
                    // Example: a type-2 unit with fields 6 and 7 at 2 and 0 uses 2 of resource 1
                    // and nothing of the empty second input, and adds 2 to field 5. Type 4 needs
                    // no inputs, so it adds 1 to field 5 on every tick.
                    if (producedType > 0 && this.units[unit][6] >= input1Amount && this.units[unit][7] >= input2Amount)
                    {
                        this.units[unit][6] -= input1Amount;
                        this.units[unit][7] -= input2Amount;
                        // Field 5 is a byte, so output that is never collected wraps from 127 to
                        // -128.
                        this.units[unit][5] += producedAmount;
                    }
                }
            }
        }
        // typeCounts has to reflect this tick's units before the milestone switch reads it.
        this.countUnits();
        // At most one milestone passes per tick and each case tests only its own condition.
        // progress is raised before it indexes the tip text, so the tip shown belongs to the new
        // step. Steps 3, 6 and 10 raise stage and show a stage message instead of a tip.
        switch (this.progress)
        {
            case 0:
            {
                if (this.typeCounts[1] >= 1 && this.typeCounts[2] >= 1 && this.typeCounts[0] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 1:
            {
                if (this.typeCounts[3] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 2:
            {
                // Every buildCosts entry charges resource 2, so each build through buildAt lowers
                // this stock from the 10 that reset gives it.
                if (resources[2] >= 10)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 3:
            {
                if (resources[7] >= 20)
                {
                    this.stage = 2;
                    ++this.progress;
                    this.global.canvas.showMessage(this.global.canvas.regionName, GameText.developmentStage[this.global.text.localeIndex]);
                    break;
                }
                break;
            }
            case 4:
            {
                if (this.typeCounts[7] >= 1 && this.typeCounts[8] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 5:
            {
                if (resources[9] >= 5 && resources[10] >= 5)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 6:
            {
                if (resources[5] >= 5)
                {
                    this.stage = 3;
                    ++this.progress;
                    this.global.canvas.showMessage(this.global.canvas.regionName, GameText.expansionStage[this.global.text.localeIndex]);
                    break;
                }
                break;
            }
            case 7:
            {
                if (this.typeCounts[12] >= 1 && this.typeCounts[4] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 8:
            {
                if (this.typeCounts[13] >= 1 && this.typeCounts[14] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 9:
            {
                if (this.typeCounts[15] >= 1)
                {
                    ++this.progress;
                    this.global.canvas.showTip(GameText.expansionAdvice[this.global.text.localeIndex][this.progress]);
                    break;
                }
                break;
            }
            case 10:
            {
                // resources[16] is recomputed as the sum of resources 7, 8 and 14 when a worker
                // delivers in updateWorkers, so this step needs that sum to be above 20, not just
                // equal to it.
                if (resources[16] > 20)
                {
                    this.stage = 4;
                    ++this.progress;
                    // The threat text depends on mapChoice, the same index that chooses the loss
                    // text in showGameOver.
                    this.global.canvas.showMessage(this.global.canvas.regionName, GameText.survivalThreat[this.global.text.localeIndex] + " " + GameText.threatTexts[this.global.text.localeIndex][this.global.canvas.mapChoice]);
                    break;
                }
                break;
            }
        }
        // This check runs again on every update call while 100 or more units exist.
        if (this.unitCount >= 100)
        {
            this.showCongratulations();
        }
        for (int worker = this.workerCount - 1; worker >= 0; worker--)
        {
            // Field 4 counts up from the 0 that updateWorkers sets on arrival; the equality test
            // makes the work step below run once, on the third tick in state 5, because the next
            // tick moves the worker to state 6.
            if (this.workers[worker][9] == 5)
            {
                ++this.workers[worker][4];
                if (this.workers[worker][4] == 3)
                {
                    short kind = this.workers[worker][8];
                    if (kind == 1 || kind == 3 || (kind >= 7 && kind <= 9))
                    {
                        // cellData holds a level in its top two bits and an amount in its low six
                        // bits, and each work cycle takes one from the amount. Example: data 0x45
                        // is level 1, amount 5, and becomes 0x44; at amount 1 the cell becomes 1
                        // and its data is cleared to 0.
                        final byte cell = this.global.map.cellData[this.workers[worker][11]][this.workers[worker][10]];
                        // Masking with 0x3 after the shift keeps the level correct for bytes whose
                        // top bit is set, which Java reads as negative.
                        int level = cell >> 6 & 0x3;
                        int amount = (cell & 0x3F) - 1;
                        if (amount <= 0)
                        {
                            this.global.map.cells[this.workers[worker][11]][this.workers[worker][10]] = 1;
                            level = 0;
                            amount = 0;
                        }
                        this.global.map.cellData[this.workers[worker][11]][this.workers[worker][10]] = (byte)((level << 6) | amount);
                    }
                    else if (kind == 0 && this.global.map.cells[this.workers[worker][11]][this.workers[worker][10]] == 5 && this.global.map.cellData[this.workers[worker][11]][this.workers[worker][10]] > 0)
                    {
                        this.global.map.cellData[this.workers[worker][11]][this.workers[worker][10]]--;
                    }
                    // Every kind that works a tile turns back to its unit carrying its own kind;
                    // on arrival, updateWorkers state 6 adds one to the unit's output field 5
                    // without reading the carried value.
                    if (kind == 1 || kind == 0 || kind == 3 || (kind >= 7 && kind <= 9))
                    {
                        final short unitIdx = this.workers[worker][3];
                        this.workers[worker][5] = (short)(this.units[unitIdx][0] * 22);
                        this.workers[worker][6] = (short)(this.units[unitIdx][1] * 22);
                        this.workers[worker][9] = 6;
                        this.workers[worker][7] = 0;
                        this.workers[worker][2] = kind;
                    }
                }
            }
            else if (this.workers[worker][8] == 80 && this.workers[worker][9] == 0)
            {
                final short unitIdx = this.workers[worker][3];
                final byte need1Type = GameState.unitRecipes[this.units[unitIdx][2]][1][0];
                final byte need1Amount = GameState.unitRecipes[this.units[unitIdx][2]][1][1];
                final byte need2Type = GameState.unitRecipes[this.units[unitIdx][2]][2][0];
                final byte need2Amount = GameState.unitRecipes[this.units[unitIdx][2]][2][1];
                final byte stored1 = this.units[unitIdx][6];
                final byte stored2 = this.units[unitIdx][7];
                byte chosen = 0;
                if (need1Type > 0)
                {
                    // Example: a type-11 unit holding none of resource 4 while resources[4] is 3
                    // picks resource 4; only one is taken from the stock and state 2 adds one to
                    // field 6 on arrival, so this test runs again for each item.
                    if (stored1 < need1Amount && resources[need1Type] >= need1Amount)
                    {
                        chosen = need1Type;
                    }
                    else if (need2Type > 0 && stored2 < need2Amount && resources[need2Type] >= need2Amount)
                    {
                        chosen = need2Type;
                    }
                }
                if (chosen > 0)
                {
                    this.workers[worker][9] = 2;
                    this.workers[worker][5] = (short)(this.units[unitIdx][0] * 22);
                    this.workers[worker][6] = (short)(this.units[unitIdx][1] * 22);
                    this.workers[worker][7] = 0;
                    this.workers[worker][2] = chosen;
                    // Resource 16 is a total of resources 7, 8 and 14, so fetching it also takes
                    // one from the first of those three that has any stock.
                    if (chosen == 16)
                    {
                        if (resources[7] > 0)
                        {
                            --resources[7];
                        }
                        else if (resources[8] > 0)
                        {
                            --resources[8];
                        }
                        else if (resources[14] > 0)
                        {
                            --resources[14];
                        }
                    }
                    --resources[chosen];
                }
                else if (this.units[this.workers[worker][3]][5] > 0)
                {
                    this.workers[worker][9] = 2;
                    this.workers[worker][5] = (short)(this.units[unitIdx][0] * 22);
                    this.workers[worker][6] = (short)(this.units[unitIdx][1] * 22);
                    this.workers[worker][7] = 0;
                    this.workers[worker][2] = 0;
                }
            }
        }
        // Each event draws its own random value, so several events can fire on the same tick.
        if ((this.global.canvas.random.nextInt() & 0xFF) < this.desertChance)
        {
            this.global.map.advanceDesert();
        }
        if ((this.global.canvas.random.nextInt() & 0xFF) < this.glacierChance)
        {
            this.global.map.advanceGlacier();
        }
        if ((this.global.canvas.random.nextInt() & 0xFF) < this.seaChance)
        {
            this.global.map.raiseSea();
        }
        // Example: dayCount 250 gives 250 * 26 / 500 = 13; the bonus reaches 16 at day 308, and
        // the cap keeps it there from day 327, where the formula would give 17.
        int dayBonus = this.global.canvas.dayCount * 26 / 500;
        if (dayBonus > 16)
        {
            dayBonus = 16;
        }
        this.spawnRate = 16 + dayBonus;
        if (!this.global.canvas.hurricaneActive && (this.global.canvas.random.nextInt() & 0xFF) < this.spawnRate)
        {
            this.global.canvas.spawnHurricane();
        }
        // Shift binds looser than multiplication and tighter than the comparison, so this reads as
        // random < (3 * spawnRate) >> 2; spawnRate 32 gives 24 out of 256.
        if (!this.global.canvas.quakeActive && (this.global.canvas.random.nextInt() & 0xFF) < 3 * this.spawnRate >> 2)
        {
            this.global.canvas.startQuake();
        }
        this.countUnits();
    }

    /**
     * Removes the whole game store; any failure, such as no store existing, is ignored.
     */
    public void deleteSave()
    {
        try
        {
            RecordStore.deleteRecordStore("globalw");
        }
        catch (Exception ex) {}
    }

    /**
     * Removes the unit on cell (col, row) along with its workers and sets the cell to 1, the value
     * a depleted tile gets in update; a cell holding 60 instead ends the game without touching any
     * unit.
     */
    public void removeUnitAt(final int col, final int row)
    {
        int found = -1;
        if (this.global.map.cells[row][col] != 60)
        {
            for (int unit = 0; unit < this.unitCount; unit++)
            {
                if (this.units[unit][0] == col && this.units[unit][1] == row)
                {
                    found = unit;
                    break;
                }
            }
            if (found != -1)
            {
                if (this.unitCount > 0)
                {
                    --this.unitCount;
                    // Swap-remove: the last unit is copied into the freed slot so units stay
                    // packed in 0..unitCount-1. The workers the removed unit owns, none before it
                    // is in service, are swap-removed the same way, and the workers of the moved
                    // unit get their owner index rewritten to the new slot.
                    System.arraycopy(this.units[this.unitCount], 0, this.units[found], 0, 8);
                    // Example: removing unit 3 of 6 copies unit 5 into slot 3, then workers 11 and
                    // 10 into 7 and 6, leaving workerCount at 10.
                    for (int worker = this.workerCount - 1; worker >= 0; worker--)
                    {
                        // Walking down from the top means the record pulled into a freed slot has
                        // already been checked and so isn't owned by the removed unit; when the
                        // match is the last record, it is copied onto itself and dropped.
                        if (this.workers[worker][3] == found)
                        {
                            --this.workerCount;
                            System.arraycopy(this.workers[this.workerCount], 0, this.workers[worker], 0, 12);
                        }
                    }
                    // Workers of the former last unit still point at index unitCount and are moved
                    // to found here; when the removed unit was itself the last one, its workers
                    // are already gone and nothing matches.
                    for (int worker = 0; worker < this.workerCount; worker++)
                    {
                        if (this.workers[worker][3] == this.unitCount)
                        {
                            this.workers[worker][3] = (short)found;
                        }
                    }
                    // The countIndex slot has to follow workerCount after every change; addWorker
                    // keeps it the same way.
                    this.resources[this.countIndex] = (short)this.workerCount;
                }
                this.global.map.cells[row][col] = 1;
            }
        }
        else
        {
            this.global.map.cells[row][col] = 1;
            this.showGameOver();
        }
    }

    // The find methods return (row << 8) + col of the first match, or 0 if none
    public int findTargetTile(final int col, final int row)
    {
        // Scans from the bottom-right of the shape and returns the first cell holding 5 with data
        // left or holding 3, 4, 11 or 12, skipping the centre. Nothing bounds the indices, so a
        // unit fewer than 3 cells from row or column 0 makes the scan throw, which ends that
        // updateWorkers pass.
        for (int dy = 3; dy >= -3; dy--)
        {
            int dxMin = -3;
            int dxMax = 3;
            if (dy == -3 || dy == 3)
            {
                dxMin = -2;
                dxMax = 2;
            }
            for (int dx = dxMax; dx >= dxMin; dx--)
            {
                if (dx != 0 | dy != 0)
                {
                    final byte cell = this.global.map.cells[row + dy][col + dx];
                    if (cell == 5 && this.global.map.cellData[row + dy][col + dx] > 0)
                    {
                        // Example: row 10, column 5 encodes as (10 << 8) + 5 = 2565. A match at
                        // row 0, column 0 would encode as 0 and read as no match.
                        return (row + dy << 8) + (col + dx);
                    }
                    if (cell == 3 || cell == 4 || cell == 11 || cell == 12)
                    {
                        return (row + dy << 8) + (col + dx);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Matches any cell type whose data carries the given level in its top two bits and a nonzero
     * amount; kinds 7, 8 and 9 call this with levels 1, 2 and 3.
     */
    public int findTileOfLevel(final int col, final int row, final int level)
    {
        for (int dy = -3; dy <= 3; dy++)
        {
            int dxMin = -3;
            int dxMax = 3;
            if (dy == -3 || dy == 3)
            {
                dxMin = -2;
                dxMax = 2;
            }
            for (int dx = dxMax; dx >= dxMin; dx--)
            {
                if (dx != 0 | dy != 0)
                {
                    final byte data = this.global.map.cellData[row + dy][col + dx];
                    if ((data >> 6 & 0x3) == level && (data & 0x3F) > 0)
                    {
                        return (row + dy << 8) + (col + dx);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Unlike the other find methods, this one doesn't skip the centre cell, and it matches on the
     * cell value with data above 0; kind-1 workers call it with 41.
     */
    public int findTileOfType(final int col, final int row, final int type)
    {
        for (int dy = -3; dy <= 3; dy++)
        {
            int dxMin = -3;
            int dxMax = 3;
            if (dy == -3 || dy == 3)
            {
                dxMin = -2;
                dxMax = 2;
            }
            for (int dx = dxMin; dx <= dxMax; dx++)
            {
                if (this.global.map.cells[row + dy][col + dx] == type && this.global.map.cellData[row + dy][col + dx] > 0)
                {
                    return (row + dy << 8) + (col + dx);
                }
            }
        }
        return 0;
    }

    /**
     * Accepts only cells of value 42 or 43 whose data has level 0 and an amount left; kind-3
     * workers search with this.
     */
    public int findResourceTile(final int col, final int row)
    {
        for (int dy = -3; dy <= 3; dy++)
        {
            int dxMin = -3;
            int dxMax = 3;
            if (dy == -3 || dy == 3)
            {
                dxMin = -2;
                dxMax = 2;
            }
            for (int dx = dxMin; dx <= dxMax; dx++)
            {
                if (dx != 0 | dy != 0)
                {
                    final byte cell = this.global.map.cells[row + dy][col + dx];
                    final byte data = this.global.map.cellData[row + dy][col + dx];
                    if ((cell == 42 || cell == 43) && (data >> 6 & 0x3) == 0 && (data & 0x3F) > 0)
                    {
                        return (row + dy << 8) + (col + dx);
                    }
                }
            }
        }
        return 0;
    }

    public void showGameOver()
    {
        // Clearing hasSave here only changes the canvas flag; the record in the game store is not
        // deleted.
        this.ended = true;
        this.global.canvas.noGameInPlay = true;
        this.global.canvas.hasSave = false;
        this.global.canvas.allowSubmit = false;
        this.global.canvas.finished = false;
        this.global.canvas.ready = true;
        // byHurricane selects the resource-loss text; otherwise the text depends on mapChoice.
        if (this.byHurricane)
        {
            this.global.canvas.showMessage(this.global.text.localize("Game Over"), GameText.gameOverFailure[this.global.text.localeIndex] + " " + GameText.resourceLossMessage[this.global.text.localeIndex]);
        }
        else
        {
            this.global.canvas.showMessage(this.global.text.localize("Game Over"), GameText.gameOverFailure[this.global.text.localeIndex] + " " + GameText.lossMessages[this.global.text.localeIndex][this.global.canvas.mapChoice]);
        }
    }

    public void showCongratulations()
    {
        this.ended = true;
        this.global.canvas.noGameInPlay = true;
        this.global.canvas.hasSave = false;
        this.global.canvas.finished = false;
        // progress below 11 means some milestone in update was never passed, and that run gets a
        // different ending text. Only a complete run moves mapChoice on, so 0 goes to 1, 1 to 2
        // and 2 back to 0.
        if (this.progress < 11)
        {
            this.global.canvas.showMessage(this.global.text.localize("Congratulations!"), GameText.endingLoss[this.global.text.localeIndex]);
        }
        else
        {
            this.global.canvas.showMessage(this.global.text.localize("Congratulations!"), GameText.endingWin[this.global.text.localeIndex]);
            ++this.global.canvas.mapChoice;
            if (this.global.canvas.mapChoice > 2)
            {
                this.global.canvas.mapChoice = 0;
            }
        }
    }

    public void checkSave()
    {
        try
        {
            // Opening with create set to false throws when no store exists, and that exception is
            // how a missing save is detected.
            this.store = RecordStore.openRecordStore("globalw", false);
            this.global.canvas.hasSave = true;
            this.store.closeRecordStore();
        }
        catch (Exception ex)
        {
            this.global.canvas.hasSave = false;
        }
    }

    public boolean moveWorker(final int worker)
    {
        // Returns true only on the tick chooseDirection reports arrival; on later ticks direction
        // 4 skips it and this stays false.
        boolean moved = false;
        final short posX = this.workers[worker][0];
        final short posY = this.workers[worker][1];
        // Direction 4 means arrived; the worker stays put but its cell fields are still refreshed.
        if (this.workers[worker][7] != 4)
        {
            // A new direction is picked only on cell boundaries. The 2-pixel step divides 22, so
            // a worker that starts aligned hits every boundary exactly, 11 ticks per cell.
            if (posX % 22 == 0 && posY % 22 == 0)
            {
                moved = this.chooseDirection(worker);
            }
            // Direction 0 adds to y, 1 adds to x, 2 takes from y and 3 takes from x; direction 4
            // never reaches this switch.
            switch (this.workers[worker][7])
            {
                case 0:
                {
                    this.workers[worker][1] += 2;
                    break;
                }
                case 1:
                {
                    this.workers[worker][0] += 2;
                    break;
                }
                case 2:
                {
                    this.workers[worker][1] -= 2;
                    break;
                }
                case 3:
                {
                    this.workers[worker][0] -= 2;
                    break;
                }
            }
        }
        // The current cell is the pixel position divided by 22; updateWorkers uses it for the 0x2
        // bit, chooseDirection for the 0x4 bit and update for the tile being worked.
        this.workers[worker][10] = (short)(this.workers[worker][0] / 22);
        this.workers[worker][11] = (short)(this.workers[worker][1] / 22);
        return moved;
    }

    public void addUnit()
    {
        // Does nothing at 120 units. The new unit takes its cell from the cursor and its type from
        // buildType. Its cell's 0x4 bit stays set until the unit activates in update.
        if (this.unitCount < 120)
        {
            this.units[this.unitCount][0] = (byte)this.global.canvas.cursorCol;
            this.units[this.unitCount][1] = (byte)this.global.canvas.cursorRow;
            this.units[this.unitCount][2] = (byte)this.global.canvas.buildType;
            this.units[this.unitCount][3] = 0;
            this.units[this.unitCount][4] = 0;
            this.global.map.cellFlags[this.global.canvas.cursorRow][this.global.canvas.cursorCol] |= 0x4;
            this.units[this.unitCount][5] = 0;
            this.units[this.unitCount][6] = 0;
            this.units[this.unitCount][7] = 0;
            ++this.unitCount;
            // Score rises only when a unit is actually placed, not when the 120-unit limit is hit.
            this.score += 10;
        }
    }

    public void addWorker(final int workerType, final int targetX, final int targetY, final int unitIdx)
    {
        // Does nothing at 240 workers. Every worker starts at pixel (startCol * 22, startRow *
        // 22). Kind 80 starts idle; every other kind starts walking to its target.
        if (this.workerCount < 240)
        {
            // Workers that a unit activation adds get that unit's pixel position as their target,
            // so they walk from the start point to their unit.
            this.workers[this.workerCount][0] = (short)(this.global.canvas.startCol * 22);
            this.workers[this.workerCount][1] = (short)(this.global.canvas.startRow * 22);
            this.workers[this.workerCount][2] = 0;
            this.workers[this.workerCount][5] = (short)targetX;
            this.workers[this.workerCount][6] = (short)targetY;
            this.workers[this.workerCount][8] = (short)workerType;
            if (workerType == 80)
            {
                this.workers[this.workerCount][9] = 0;
            }
            else
            {
                this.workers[this.workerCount][9] = 2;
            }
            this.workers[this.workerCount][3] = (short)unitIdx;
            this.workers[this.workerCount][4] = 0;
            this.workers[this.workerCount][7] = 0;
            // The cell fields stay 0 until moveWorker first runs, so until then updateWorkers
            // clears and sets bit 0x2 on cell (0, 0) for this worker.
            this.workers[this.workerCount][10] = 0;
            this.workers[this.workerCount][11] = 0;
            ++this.workerCount;
            this.resources[this.countIndex] = (short)this.workerCount;
        }
    }

    /**
     * Reads the first record of the game store in exactly the order saveGame writes it. Opening
     * with create set to true makes an empty store when none exists, in which case nothing is
     * loaded.
     */
    public void loadGame()
    {
        try
        {
            this.store = RecordStore.openRecordStore("globalw", true);
            if (this.store.getNumRecords() > 0)
            {
                final RecordEnumeration enumeration = this.store.enumerateRecords(null, null, true);
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
                final DataInputStream dataIn = new DataInputStream(byteStream);
                this.global.canvas.mapChoice = dataIn.readByte();
                this.stage = dataIn.readInt();
                this.progress = dataIn.readInt();
                // The map is 64 by 64 cells, stored as three bytes per cell in row-major order.
                for (int row = 0; row < 64; row++)
                {
                    for (int col = 0; col < 64; col++)
                    {
                        this.global.map.cells[row][col] = dataIn.readByte();
                        this.global.map.cellFlags[row][col] = dataIn.readByte();
                        this.global.map.cellData[row][col] = dataIn.readByte();
                    }
                }
                for (int index = 0; index < 64; index++)
                {
                    this.global.map.desertEdge[index] = dataIn.readByte();
                    this.global.map.glacierEdge[index] = dataIn.readByte();
                    this.global.map.seaEdge[index] = dataIn.readByte();
                }
                // The counts come straight from the record; a count above 120 units or 240 workers
                // throws, and the catch then leaves the fields read so far in place and skips
                // closing the store.
                this.unitCount = dataIn.readShort();
                for (int unit = 0; unit < this.unitCount; unit++)
                {
                    for (int field = 0; field < 8; field++)
                    {
                        this.units[unit][field] = dataIn.readByte();
                    }
                }
                this.workerCount = dataIn.readShort();
                for (int worker = 0; worker < this.workerCount; worker++)
                {
                    for (int field = 0; field < 12; field++)
                    {
                        this.workers[worker][field] = dataIn.readShort();
                    }
                }
                // The resource loop covers all 17 slots, including the workerCount mirror at
                // countIndex.
                for (int index = 0; index < this.resources.length; index++)
                {
                    this.resources[index] = dataIn.readShort();
                }
                this.global.canvas.dayCount = dataIn.readInt();
                this.glacierChance = dataIn.readByte();
                this.global.canvas.cursorCol = dataIn.readByte();
                this.global.canvas.cursorRow = dataIn.readByte();
                this.global.canvas.hurricaneActive = dataIn.readBoolean();
                this.global.canvas.hurricaneOverLand = dataIn.readBoolean();
                this.global.canvas.hurricaneX = dataIn.readInt();
                this.global.canvas.hurricaneY = dataIn.readInt();
                this.global.canvas.driftX = dataIn.readInt();
                this.global.canvas.driftY = dataIn.readInt();
                this.score = dataIn.readInt();
                this.global.canvas.quakeActive = dataIn.readBoolean();
                this.global.canvas.quakeTimer = dataIn.readInt();
                // The shake offsets aren't part of the record and are set to 4 on every load.
                this.global.canvas.shakeX = 4;
                this.global.canvas.shakeY = 4;
            }
            this.store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public void loadOptions()
    {
        try
        {
            // A missing options store throws here, and the catch sets a random seed and turns
            // sound on while leaving the locale as it was.
            this.store = RecordStore.openRecordStore("globalwopt", false);
            if (this.store.getNumRecords() > 0)
            {
                final RecordEnumeration enumeration = this.store.enumerateRecords(null, null, true);
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
                final DataInputStream dataIn = new DataInputStream(byteStream);
                this.seed = dataIn.readInt();
                this.global.text.localeIndex = dataIn.readInt();
                // Only index 1 selects "ru"; any other stored value falls back to "en".
                if (this.global.text.localeIndex == 1)
                {
                    this.global.text.locale = "ru";
                }
                else
                {
                    this.global.text.locale = "en";
                }
                this.global.canvas.soundEnabled = dataIn.readBoolean();
            }
            this.store.closeRecordStore();
        }
        catch (Exception ex)
        {
            this.seed = this.global.canvas.random.nextInt();
            this.global.canvas.soundEnabled = true;
        }
    }

    /**
     * Field order and widths must match loadGame exactly. The record is 12561 bytes plus 8 per
     * unit and 24 per worker; 10 units and 20 workers make 13121.
     */
    public void saveGame()
    {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(byteStream);
        try
        {
            dataOut.writeByte(this.global.canvas.mapChoice);
            dataOut.writeInt(this.stage);
            dataOut.writeInt(this.progress);
            for (int row = 0; row < 64; row++)
            {
                for (int col = 0; col < 64; col++)
                {
                    dataOut.writeByte(this.global.map.cells[row][col]);
                    dataOut.writeByte(this.global.map.cellFlags[row][col]);
                    dataOut.writeByte(this.global.map.cellData[row][col]);
                }
            }
            for (int index = 0; index < 64; index++)
            {
                dataOut.writeByte(this.global.map.desertEdge[index]);
                dataOut.writeByte(this.global.map.glacierEdge[index]);
                dataOut.writeByte(this.global.map.seaEdge[index]);
            }
            dataOut.writeShort(this.unitCount);
            for (int unit = 0; unit < this.unitCount; unit++)
            {
                for (int field = 0; field < 8; field++)
                {
                    dataOut.writeByte(this.units[unit][field]);
                }
            }
            dataOut.writeShort(this.workerCount);
            for (int worker = 0; worker < this.workerCount; worker++)
            {
                for (int field = 0; field < 12; field++)
                {
                    dataOut.writeShort(this.workers[worker][field]);
                }
            }
            for (int index = 0; index < this.resources.length; index++)
            {
                dataOut.writeShort(this.resources[index]);
            }
            dataOut.writeInt(this.global.canvas.dayCount);
            // writeByte keeps only the low 8 bits and loadGame reads them back signed, so these
            // three fields survive a save only within -128 to 127.
            dataOut.writeByte(this.glacierChance);
            dataOut.writeByte(this.global.canvas.cursorCol);
            dataOut.writeByte(this.global.canvas.cursorRow);
            dataOut.writeBoolean(this.global.canvas.hurricaneActive);
            dataOut.writeBoolean(this.global.canvas.hurricaneOverLand);
            dataOut.writeInt(this.global.canvas.hurricaneX);
            dataOut.writeInt(this.global.canvas.hurricaneY);
            dataOut.writeInt(this.global.canvas.driftX);
            dataOut.writeInt(this.global.canvas.driftY);
            dataOut.writeInt(this.score);
            dataOut.writeBoolean(this.global.canvas.quakeActive);
            dataOut.writeInt(this.global.canvas.quakeTimer);
            final byte[] data = byteStream.toByteArray();
            // The old record is replaced by deleting and recreating the store, so the new record
            // is the store's only one and is the first record loadGame reads.
            this.store = RecordStore.openRecordStore("globalw", true);
            if (this.store.getNumRecords() > 0)
            {
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore("globalw");
                this.store = RecordStore.openRecordStore("globalw", true);
            }
            this.store.addRecord(data, 0, data.length);
            this.store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public void saveOptions()
    {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(byteStream);
        try
        {
            int lang = 0;
            // This compares references, which matches when locale was assigned the literal "ru",
            // as loadOptions does, because equal string literals in Java are the same object.
            if (this.global.text.locale == "ru")
            {
                lang = 1;
            }
            // Written as int seed, int language, boolean sound, the order loadOptions reads them
            // in.
            dataOut.writeInt(this.seed);
            dataOut.writeInt(lang);
            dataOut.writeBoolean(this.global.canvas.soundEnabled);
            final byte[] data = byteStream.toByteArray();
            this.store = RecordStore.openRecordStore("globalwopt", true);
            if (this.store.getNumRecords() > 0)
            {
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore("globalwopt");
                this.store = RecordStore.openRecordStore("globalwopt", true);
            }
            this.store.addRecord(data, 0, data.length);
            this.store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public void reset()
    {
        for (int index = 0; index < this.resources.length; index++)
        {
            this.resources[index] = 0;
        }
        this.unitCount = 0;
        // countUnits must follow unitCount = 0 so that typeCounts are zeroed. The clearing loop
        // also zeroes the workerCount mirror at countIndex.
        this.countUnits();
        // Only the count is zeroed; old worker records stay in the array until addWorker
        // overwrites them.
        this.workerCount = 0;
        // Every build cost is paid in resources 2 and 3, and these starting stocks are what the
        // first builds draw on.
        this.resources[2] = 10;
        this.resources[3] = 10;
        this.stage = 1;
        this.progress = 0;
        this.score = 0;
        this.ended = false;
    }

    public boolean chooseDirection(final int worker)
    {
        // Arrival is reached when both gaps are under one cell of 22 pixels; the current cell then
        // gets bit 0x4 and direction 4 holds the worker in place.
        int dx = this.workers[worker][5] - this.workers[worker][0];
        int dy = this.workers[worker][6] - this.workers[worker][1];
        final int rawDx = dx;
        final int rawDy = dy;
        boolean xPositive = true;
        boolean yPositive = true;
        boolean useY = false;
        if (dx < 0)
        {
            dx = -dx;
            xPositive = false;
        }
        if (dy < 0)
        {
            dy = -dy;
            yPositive = false;
        }
        if (dx < 22 && dy < 22)
        {
            this.global.map.cellFlags[this.workers[worker][11]][this.workers[worker][10]] |= 0x4;
            this.workers[worker][7] = 4;
            return true;
        }
        int direction;
        // Kind 0 in states 4 or 6 follows a fixed path. If rawDx + rawDy is positive it closes the
        // vertical gap first, otherwise the horizontal one. Example: a target 44 pixels right and
        // 66 up gives a sum of -22, so the worker moves right first.
        if (this.workers[worker][8] == 0 && (this.workers[worker][9] == 4 || this.workers[worker][9] == 6))
        {
            if (rawDx + rawDy > 0)
            {
                if (dy < 22)
                {
                    if (rawDx > 0)
                    {
                        direction = 1;
                    }
                    else
                    {
                        direction = 3;
                    }
                }
                else if (rawDy > 0)
                {
                    direction = 0;
                }
                else
                {
                    direction = 2;
                }
            }
            else if (dx < 22)
            {
                if (rawDy > 0)
                {
                    direction = 0;
                }
                else
                {
                    direction = 2;
                }
            }
            else if (rawDx > 0)
            {
                direction = 1;
            }
            else
            {
                direction = 3;
            }
        }
        else
        {
            // (r & 0xFFFF) * (dx + dy) >> 16 is spread evenly over 0 to dx+dy-1, so a vertical
            // move is chosen with chance dy / (dx + dy). Example: dx 66 and dy 22 move vertically
            // about one time in four.
            if ((this.global.canvas.random.nextInt() & 0xFFFF) * (dx + dy) >> 16 < dy)
            {
                useY = true;
            }
            if (useY)
            {
                if (yPositive)
                {
                    direction = 0;
                }
                else
                {
                    direction = 2;
                }
            }
            else if (xPositive)
            {
                direction = 1;
            }
            else
            {
                direction = 3;
            }
        }
        this.workers[worker][7] = (short)direction;
        return false;
    }

    public void updateWorkers()
    {
        int cellSearch;
        short unitIdx;
        byte unitType;
        try
        {
            cellSearch = 0;
            // Bit 0x2 marks cells that hold a worker. It is cleared for every record here and set
            // again after the states run. Any exception ends the whole pass, leaving later records
            // unprocessed and the bit cleared.
            for (int worker = this.workerCount - 1; worker >= 0; worker--)
            {
                this.global.map.cellFlags[this.workers[worker][11]][this.workers[worker][10]] &= 0xFD;
            }
            for (int worker = this.workerCount - 1; worker >= 0; worker--)
            {
                // States: 0 idle, 2 walk to the owning unit, 3 search for a tile, 4 walk to it, 5
                // work (timed in update), 6 return to the unit, 7 walk to the point addWorker
                // starts workers at. In this method only kinds 7 to 9 wake from state 0; kind 80
                // is woken in update.
                switch (this.workers[worker][9])
                {
                    case 0:
                    {
                        final short kind = this.workers[worker][8];
                        // Kinds 7 to 9 wake when their unit holds input in field 6, which the
                        // unit's kind-80 worker fills with resource 16.
                        if (kind >= 7 && kind <= 9)
                        {
                            unitIdx = this.workers[worker][3];
                            if (this.units[unitIdx][6] > 0)
                            {
                                this.workers[worker][9] = 3;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 2:
                    {
                        if (this.moveWorker(worker))
                        {
                            final short kind = this.workers[worker][8];
                            // Kinds that work tiles start searching once they reach their unit;
                            // any other kind except 80 goes idle there.
                            if (kind == 0 || kind == 1 || kind == 3 || (kind >= 7 && kind <= 9))
                            {
                                this.workers[worker][9] = 3;
                                break;
                            }
                            if (kind != 80)
                            {
                                this.workers[worker][9] = 0;
                                break;
                            }
                            unitIdx = this.workers[worker][3];
                            unitType = this.units[unitIdx][2];
                            final short item = this.workers[worker][2];
                            if (item > 0)
                            {
                                // An item matching neither recipe input is dropped when field 2 is
                                // cleared below.
                                if (item == GameState.unitRecipes[unitType][1][0])
                                {
                                    ++this.units[unitIdx][6];
                                }
                                else if (item == GameState.unitRecipes[unitType][2][0])
                                {
                                    ++this.units[unitIdx][7];
                                }
                                this.workers[worker][2] = 0;
                            }
                            unitIdx = this.workers[worker][3];
                            unitType = this.units[unitIdx][2];
                            // Collects one output and carries unitProducts for the unit's type
                            // to the starting point.
                            if (this.units[unitIdx][5] > 0)
                            {
                                this.workers[worker][9] = 7;
                                this.workers[worker][5] = (short)(this.global.canvas.startCol * 22);
                                this.workers[worker][6] = (short)(this.global.canvas.startRow * 22);
                                this.workers[worker][2] = (short)GameState.unitProducts[this.units[unitIdx][2]];
                                this.workers[worker][7] = 0;
                                --this.units[unitIdx][5];
                                break;
                            }
                            // A unit whose input stocks already cover its recipe keeps the worker
                            // idle until update gives it a new job; otherwise the worker walks
                            // back to the start point empty.
                            if (this.units[unitIdx][6] >= GameState.unitRecipes[unitType][1][1] && this.units[unitIdx][7] >= GameState.unitRecipes[unitType][2][1])
                            {
                                this.workers[worker][9] = 0;
                                break;
                            }
                            this.workers[worker][9] = 7;
                            this.workers[worker][5] = (short)(this.global.canvas.startCol * 22);
                            this.workers[worker][6] = (short)(this.global.canvas.startRow * 22);
                            this.workers[worker][7] = 0;
                            this.workers[worker][2] = 0;
                            break;
                        }
                        break;
                    }
                    case 3:
                    {
                        final short kind = this.workers[worker][8];
                        unitIdx = this.workers[worker][3];
                        if (kind == 1 || kind == 3)
                        {
                            if (kind == 1)
                            {
                                cellSearch = this.findTileOfType(this.units[this.workers[worker][3]][0], this.units[this.workers[worker][3]][1], 41);
                            }
                            if (kind == 3)
                            {
                                cellSearch = this.findResourceTile(this.units[this.workers[worker][3]][0], this.units[this.workers[worker][3]][1]);
                            }
                            // Example: the code 2565 becomes target pixel x 5 * 22 = 110 and y 10
                            // * 22 = 220.
                            if (cellSearch != 0)
                            {
                                this.workers[worker][9] = 4;
                                this.workers[worker][5] = (short)((cellSearch & 0xFF) * 22);
                                this.workers[worker][6] = (short)((cellSearch >> 8) * 22);
                                this.workers[worker][7] = 0;
                                this.workers[worker][2] = 0;
                                break;
                            }
                            this.workers[worker][9] = 0;
                            break;
                        }
                        else if (kind == 0)
                        {
                            cellSearch = this.findTargetTile(this.units[this.workers[worker][3]][0], this.units[this.workers[worker][3]][1]);
                            if (cellSearch == 0)
                            {
                                this.workers[worker][9] = 0;
                                break;
                            }
                            this.workers[worker][9] = 4;
                            this.workers[worker][5] = (short)((cellSearch & 0xFF) * 22);
                            // Adding 1 before the shift leaves the row unchanged for every column
                            // below 255.
                            this.workers[worker][6] = (short)((cellSearch + 1 >> 8) * 22);
                            this.workers[worker][7] = 0;
                            this.workers[worker][2] = 0;
                            break;
                        }
                        else if (kind >= 7 && kind <= 9)
                        {
                            // One unit of input is used up before the search, even when no tile is
                            // found.
                            if (this.units[unitIdx][6] > 0)
                            {
                                --this.units[unitIdx][6];
                                // Kind 7 searches level 1, kind 8 level 2 and kind 9 level 3.
                                cellSearch = this.findTileOfLevel(this.units[this.workers[worker][3]][0], this.units[this.workers[worker][3]][1], kind - 6);
                                if (cellSearch != 0)
                                {
                                    this.workers[worker][9] = 4;
                                    this.workers[worker][5] = (short)((cellSearch & 0xFF) * 22);
                                    this.workers[worker][6] = (short)((cellSearch >> 8) * 22);
                                    this.workers[worker][7] = 0;
                                    this.workers[worker][2] = 0;
                                    break;
                                }
                                this.workers[worker][9] = 0;
                                break;
                            }
                            else
                            {
                                this.workers[worker][9] = 0;
                            }
                            break;
                        }
                        break;
                    }
                    case 4:
                    {
                        // On arrival the work timer starts from 0, and update advances it from
                        // there.
                        if (this.moveWorker(worker))
                        {
                            this.workers[worker][9] = 5;
                            this.workers[worker][4] = 0;
                            break;
                        }
                        break;
                    }
                    case 6:
                    {
                        // Back at its unit, the worker adds one output to field 5 and then
                        // searches for a new tile, so it keeps cycling until a search finds
                        // nothing.
                        if (this.moveWorker(worker))
                        {
                            this.workers[worker][9] = 3;
                            unitIdx = this.workers[worker][3];
                            ++this.units[unitIdx][5];
                            break;
                        }
                        break;
                    }
                    case 7:
                    {
                        if (this.moveWorker(worker))
                        {
                            unitIdx = this.workers[worker][3];
                            // The carried value indexes resources directly, and the total in slot
                            // 16 is refreshed right after so that update's milestone check and
                            // kind-80 fetches read the current sum.
                            ++this.resources[this.workers[worker][2]];
                            this.resources[16] = (short)(this.resources[7] + this.resources[8] + this.resources[14]);
                            // While the unit still holds output, the worker goes straight back for
                            // the next one instead of idling.
                            if (this.units[unitIdx][5] > 0)
                            {
                                this.workers[worker][9] = 2;
                                this.workers[worker][5] = (short)(this.units[unitIdx][0] * 22);
                                this.workers[worker][6] = (short)(this.units[unitIdx][1] * 22);
                                this.workers[worker][7] = 0;
                                this.workers[worker][2] = 0;
                                break;
                            }
                            this.workers[worker][9] = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            for (int worker = this.workerCount - 1; worker >= 0; worker--)
            {
                // Set after all moves, so the bit marks each worker's cell at the end of this
                // pass.
                this.global.map.cellFlags[this.workers[worker][11]][this.workers[worker][10]] |= 0x2;
            }
        }
        catch (Exception ex) {}
    }
    
    static {
    	// buildCosts[type] lists up to three {resource, amount} costs; resource 0 marks an
    	// empty entry.
    	buildCosts = new byte[][][] { { { 2, 1 }, { 0, 0 }, { 0, 0 } }, { { 2, 1 }, { 0, 0 }, { 0, 0 } }, { { 2, 1 }, { 0, 0 }, { 0, 0 } }, { { 2, 1 }, { 0, 0 }, { 0, 0 } }, { { 2, 1 }, { 5, 1 }, { 0, 0 } }, { { 2, 1 }, { 5, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 1 }, { 0, 0 }, { 0, 0 } }, { { 2, 3 }, { 3, 4 }, { 0, 0 } }, { { 2, 1 }, { 3, 1 }, { 0, 0 } }, { { 2, 3 }, { 3, 1 }, { 0, 0 } }, { { 2, 2 }, { 3, 4 }, { 0, 0 } } };
        // Types 5, 6 and 16 carry out resource 0.
        unitProducts = new int[] { 7, 1, 2, 3, 6, 0, 0, 9, 10, 11, 4, 5, 12, 13, 14, 8, 0 };
        // Example: type 10 turns 2 each of resources 10 and 9 into 2 of resource 4, which its
        // kind-80 worker then carries out, as unitProducts[10] is also 4.
        unitRecipes = new byte[][][] { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { 2, 2 }, { 1, 2 }, { 0, 0 } }, { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { 6, 1 }, { 0, 0 }, { 0, 0 } }, { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { 0, 0 }, { 9, 1 }, { 0, 0 } }, { { 9, 1 }, { 16, 1 }, { 0, 0 } }, { { 10, 1 }, { 16, 1 }, { 0, 0 } }, { { 11, 1 }, { 16, 1 }, { 0, 0 } }, { { 4, 2 }, { 10, 2 }, { 9, 2 } }, { { 5, 2 }, { 4, 2 }, { 0, 0 } }, { { 12, 2 }, { 6, 1 }, { 5, 1 } }, { { 13, 2 }, { 12, 2 }, { 0, 0 } }, { { 14, 2 }, { 13, 2 }, { 0, 0 } }, { { 8, 4 }, { 12, 1 }, { 6, 1 } }, { { 0, 0 }, { 11, 5 }, { 0, 0 } } };
    }
}
