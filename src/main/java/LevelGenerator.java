/**
 * Builds a 64 by 64 level in cells, with per-cell values in cellData. The glacier and desert
 * passes, and their advances, leave the sea cells 3, 4, 7, 8, 11 and 12 in place.
 */
public class LevelGenerator {
	
	public byte cells[][] = new byte[64][64];
	public byte cellFlags[][] = new byte[64][64];
	public byte cellData[][] = new byte[64][64];
	/**
	 * seaEdge, glacierEdge and desertEdge hold the boundaries found by placeSea, placeGlacier and
	 * placeDesert. Later passes shift them one step at a time.
	 */
	public byte ceilingRow[] = new byte[64];
	public byte desertEdge[] = new byte[64];
	public byte glacierEdge[] = new byte[64];
	public byte seaEdge[] = new byte[64];

	public Global game;
	
	public LevelGenerator(Global game) {
		this.game = game;
	}
	public LevelGenerator() {}
	
	public void placeSea() { // steps from column 63 downwards, filling every cell from the boundary row up to row 0 with 3 or 4
		int column = 63;
		// The start row is 24 to 39: 32, plus 0..15, minus 8.
		int row = (32 + (this.game.canvas.random.nextInt() & 15) - 8);
		
		for (int ii = 0; ii < 64; ii++) {
			// Columns the carve never reaches keep boundary row 0.
			this.seaEdge[ii] = 0;
		}

		// Any out-of-range index ends the carve silently and leaves the rest of the grid as
		// filled.
		try {
			do {
				do {
					this.seaEdge[column] = (byte) row;
					
					// Every cell from the boundary row up to row 0 becomes 3 or 4 at even odds.
					for (int ii = row; ii >= 0; ii--) {
						if ((this.game.canvas.random.nextInt() & 255) < 128) {
							this.cells[ii][column] = 3;
						} else {
							this.cells[ii][column] = 4;
						}
		
						this.cellData[ii][column] = 0;
					}
					
					boolean rise = ((this.game.canvas.random.nextInt() & 1) == 1);
	
					// There is no rise on the first column or at row 0.
					if (column == 63 || row == 0) {
						rise = false;
					}
					
					if (rise) {
						this.cells[row][column] = 7;
						this.cellData[row][column] = 0;
						this.seaEdge[column] = (byte) row;
						row--;
						if (row < 0) { return; }
						
						// Each pass climbs one row. 8 keeps climbing, while 11 ends the climb and
						// moves one column left. At row 0 only 8 is possible, so the next
						// decrement ends the carve.
						do {
							boolean endClimb = ((this.game.canvas.random.nextInt() & 1) == 1);
	
							if (row == 0) {
								endClimb = false;
							}
	
							if (endClimb) {
								this.cells[row][column] = 11;
								this.cellData[row][column] = 0;
								this.seaEdge[column] = (byte) row;
								column--;
								break;
							} else {
								this.cells[row][column] = 8;
								this.cellData[row][column] = 0;
								this.seaEdge[column] = (byte) row;
							}
						} while (--row >= 0 && column >= 0);
					} else {
						// Flat step: 12 goes on the boundary, then the carve moves one column
						// left.
						this.cells[row][column] = 12;
						this.cellData[row][column] = 0;
						this.seaEdge[column] = (byte) row;
						column--;
					}
				} while (row >= 0 && column >= 0); 
			} while (column >= 0 && row >= 0);
		} catch (Exception e) {}
	}
	
	public void placeDesert() { // steps from column 0 upwards; cells of the other boundaries are left as they are
		int column = 0;
		// Same start range, 24 to 39, as placeSea.
		int row = (32 + (this.game.canvas.random.nextInt() & 15) - 8);
		
		for (int ii = 0; ii < 64; ii++) {
			this.desertEdge[ii] = 0;
		}
		
		try {
    		while (column < 64 && row >= 0) {
				try {
					// desertEdge is keyed by the row and stores the column where the boundary reaches
					// that row.
					this.desertEdge[row] = (byte) column;
				} catch (Exception e) {}
				
    			// Fills upward from the boundary with 6 at odds 32/256, else 2. Sea cells are
    			// kept.
    			for (int ii = row; ii >= 0; ii--) {
    				byte cellState = this.cells[ii][column];
    				
	    			if (cellState != 3 && cellState != 4) {
	    				if (cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
	    					continue;
	    				} else {
		    				if ((this.game.canvas.random.nextInt() & 255) < 32) {
		    					this.cells[ii][column] = 6;
		    				} else {
		    					this.cells[ii][column] = 2;
		    				}
			    			
		    				this.cellData[ii][column] = 0;
	    				}
	    			}
    			}

    			while(true) {
    				try {
						this.desertEdge[row] = (byte) column;
					} catch (Exception e) {}
    				
    				// true marks 10 and moves one column right, and the new column is refilled.
    				// false marks 10 and moves one row up. Column 0 forces a right step. Row 0
    				// forces an up step, which ends the carve.
    				boolean side = ((this.game.canvas.random.nextInt() & 1) == 1);
    				
	    			if (column == 0) {
	    				side = true;
	    			}
	    			
	    			if (row == 0) {
	    				side = false;
	    			}
	    			
	    			if (side) {
	    				byte cellState = this.cells[row][column];

	    				if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
	    					
	    				} else {
		    				this.cells[row][column] = 10;
		    				this.cellData[row][column] = 0;
	    				}
	    				
	    				
	    				column++;
	    				break;
	    			} else {
	    				byte cellState = this.cells[row][column];
	    				
	    				if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
	    					
	    				} else {
		    				this.cells[row][column] = 10;
		    				this.cellData[row][column] = 0;
	    				}
	    				
	    				row--;
	    				if (row < 0) { break; }
	    			}
	    			
	    			if (column < 64 && row >= 0) {
	    				continue;
	    			}
	    			
	    			break;
    			}
        	}
		} catch (Exception e) {}
	}
	
	public void generateLevel() { // fills the grid with random cells, then carves the boundaries and places the start cell
		for (int row = 0; row < 64; row++) {
			for (int column = 0; column < 64; column++) {
				this.cellData[row][column] = 0;
				this.cellFlags[row][column] = 1;
				
				// The start cell is left untouched
				if (column == this.game.canvas.startCol && row == this.game.canvas.startRow) { continue; } 
				
				// The left side is 0..63 and the right side is 128 - 2 * (column + 64 - row).
				// Example: column 0, row 63 gives 126, so the cell is always 42. Column 32, row 32
				// gives 0, so it is never 42.
				if ((this.game.canvas.random.nextInt() & 63) < 128 - ((column + (64 - row)) << 1)) {
					this.cells[row][column] = 42;

					int decision = this.game.canvas.random.nextInt() & 255;

					// 96 of 256 draws take this branch. The low two bits pick a kind from 1 to 3,
					// and 0 leaves cellData at 0. All other draws get cellData 3.
					if (decision < 96) {
						decision = decision & 3;
						
						if (decision != 0) {
							// (0..255 * 5) >> 8 is 0..4, so power is 5, 10, 15, 20 or 25.
							int power = ((((this.game.canvas.random.nextInt() & 255) * 5) >> 8) + 1) * 5;
							// The kind goes in the top two bits and the power in the low six.
							// Example: kind 2 with power 15 gives 143, stored as byte -113.
							this.cellData[row][column] = (byte) (decision << 6 | power);
						}
					} else {
						this.cellData[row][column] = 3;
					}
				} else {
					this.cells[row][column] = 1;
					
					int deco = this.game.canvas.random.nextInt() & 255;

					// Odds are 24/256 for 41, 4/256 for 5 with a power value, and 12/256 for 43.
					// All other cells stay 1.
					if (deco < 24) {
						this.cells[row][column] = 41;
						this.cellData[row][column] = 3;
					} else if (deco < 28) {
						this.cells[row][column] = 5;
						this.cellData[row][column] = (byte) (((((this.game.canvas.random.nextInt() & 255) * 5) >> 8) + 1) * 5);
					} else if (deco < 40) {
						this.cells[row][column] = 43;
						this.cellData[row][column] = 3;
					}
				}
			}
		}

		// The sea goes first so that the glacier and desert skip its cells. The desert runs last,
		// so its fill replaces glacier cells in its area.
		this.placeSea();
		this.placeGlacier();
		this.placeDesert();
		this.game.canvas.cursorCol = this.game.canvas.startCol;
		this.game.canvas.cursorRow = this.game.canvas.startRow;
		this.game.canvas.buildType = 0;
		// buildAt is given the row and the column the other way round; at the start cell they
		// are equal.
		this.game.controller.buildAt(this.game.canvas.cursorRow, this.game.canvas.cursorCol);
		this.cells[this.game.canvas.cursorRow][this.game.canvas.cursorCol] = 60;
	}
	
	public void placeGlacier() {
		// The edge starts at 24 to 39 in the second index. glacierEdge stays 63 wherever no step
		// lands.
		int edge = 32 + (this.game.canvas.random.nextInt() & 15) - 8;
		int x = 63;
		
		for (int ii = 0; ii < 64; ii++) {
			this.glacierEdge[ii] = 63;
		}
		
		try {
			while (edge < 64 && x >= 0) {
				this.glacierEdge[x] = (byte) edge;
				
				// Fills from x to 63 in the first index with 20 at odds 64/256, else 9. Sea
				// cells are kept.
				for (int ii = x; ii < 64; ii++) {
					byte cellState = this.cells[ii][edge];
					
	    			if (cellState != 3 && cellState != 4) {
	    				if (cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
	    					continue;
	    				} else {
		    				if ((this.game.canvas.random.nextInt() & 255) < 64) {
		    					this.cells[ii][edge] = 20;
		    				} else {
		    					this.cells[ii][edge] = 9;
		    				}
			    			
		    				this.cellData[ii][edge] = 0;
	    				}
	    			}
				}
				
				if (x < 63) {
					// left marks 13 and moves x down one. Otherwise the cell is marked 16, the
					// edge moves up one, and the fill repeats.
					boolean left = ((this.game.canvas.random.nextInt() & 1) == 1);
					
					if (left) {
						byte cellState = this.cells[x][edge];
						
						this.glacierEdge[x] = (byte) edge;
						
						if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
							
						} else {
							this.cells[x][edge] = 13;
							this.cellData[x][edge] = 0;
						}
						
						x--;
					} else {
						byte cellState = this.cells[x][edge];
						
						this.glacierEdge[x] = (byte) edge;
						
						if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
							
						} else {
							this.cells[x][edge] = 16;
							this.cellData[x][edge] = 0;
						}
						
						edge++;
						continue;
					}
					
					if (x < 0) {
						break;
					}
				}

				while(true) {
					boolean right = ((this.game.canvas.random.nextInt() & 1) == 1);
							
					// At x 63 only 15 steps are possible. 14 raises the edge and leaves this
					// loop; 15 lowers x.
					if (x == 63) {
						right = false;
					}
					
					if (right) {
						byte cellState = this.cells[x][edge];
						
						this.glacierEdge[x] = (byte) edge;
						
						if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
							
						} else {
							this.cells[x][edge] = 14;
							this.cellData[x][edge] = 0;
						}
						
						edge++;
						break;
					} else {
						byte cellState = this.cells[x][edge];
						
						this.glacierEdge[x] = (byte) edge;
						
						if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
							
						} else {
							this.cells[x][edge] = 15;
							this.cellData[x][edge] = 0;
						}
						
						x--;
					}
					
					if (x >= 0) {
						continue;
					}
					
					break;
				}
			}
		} catch (Exception e) {}
	}
	
	public void advanceGlacier() {
		int x = 0;
		
		// At x 0 the x - 1 read throws, and the per-column catch skips that column. The same
		// happens when glacierEdge[x] is 0.
		for (; x < 63; x++) {
			try {
				byte aboveLeftCellState = this.cells[x - 1][this.glacierEdge[x] - 1];
				
				// A column advances only where its edge is above the right neighbour's, at odds
				// 64/256, and only if the cell above-left is not 48 or 45.
				if (this.glacierEdge[x] > this.glacierEdge[x + 1] && aboveLeftCellState != 48 && aboveLeftCellState != 45) {
					if ((this.game.canvas.random.nextInt() & 255) < 64) {
						try {
							byte cellState = this.cells[x][this.glacierEdge[x]];
							
							if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
								
							} else {
								if ((this.game.canvas.random.nextInt() & 255) < 32) {
			    					this.cells[x][this.glacierEdge[x]] = 20;
			    				} else {
			    					this.cells[x][this.glacierEdge[x]] = 9;
			    				}
								
								// Neighbour shape codes are rewritten to join the lowered edge.
								// Above: 14 becomes 15 and 16 becomes 13. Left: 14 becomes 16 and
								// 15 becomes 13.
								switch(this.cells[x][this.glacierEdge[x] - 1]) {
								case 14:
									this.cells[x][this.glacierEdge[x] - 1] = 15;
									break;
								case 16:
									this.cells[x][this.glacierEdge[x] - 1] = 13;
								}
								
								switch(this.cells[x - 1][this.glacierEdge[x]]) {
								case 14:
									this.cells[x - 1][this.glacierEdge[x]] = 16;
									break;
								case 15:
									this.cells[x - 1][this.glacierEdge[x]] = 13;
								}
								
								byte aboveCellState = this.cells[x - 1][this.glacierEdge[x] - 1];
								
								// Values above 40 include 41, 42, 43 and the start cell 60. The
								// unit there is removed before the cell can become 14.
								if (aboveCellState > 40) {
									
									this.game.controller.byHurricane = false;
									this.game.controller.removeUnitAt((this.glacierEdge[x] - 1), (x - 1));
								}
								
								if (aboveCellState == 3 || aboveCellState == 4 || aboveCellState == 7 || aboveCellState == 8 || aboveCellState == 11 || aboveCellState == 12) {
									
								} else {
									this.cells[x - 1][this.glacierEdge[x] - 1] = 14;
									this.cellData[x - 1][this.glacierEdge[x] - 1] = 0;
								}
							}
							
							// This keeps glacierEdge at zero or above.
							if (this.glacierEdge[x] > 0) {
								this.glacierEdge[x]--;
							}
						} catch (Exception e) {}
					}
				}
			} catch (Exception e) {}
		}
		
		// The last column has no right neighbour to compare with
		try {
			if (this.cells[x - 1][this.glacierEdge[x] - 1] != 48 && (this.game.canvas.random.nextInt() & 255) < 64) {
				try {
					byte cellState = this.cells[x][this.glacierEdge[x]];
					
					if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12) {
						
					} else {
						if ((this.game.canvas.random.nextInt() & 255) < 32) {
	    					this.cells[x][this.glacierEdge[x]] = 20;
	    				} else {
	    					this.cells[x][this.glacierEdge[x]] = 9;
	    				}
						
						this.cells[x][this.glacierEdge[x] - 1] = 15;
						
						switch(this.cells[x - 1][this.glacierEdge[x]]) {
						case 14:
							this.cells[x - 1][this.glacierEdge[x]] = 16;
							break;
						case 15:
							this.cells[x - 1][this.glacierEdge[x]] = 13;
						}
						
						byte aboveCellState = this.cells[x - 1][this.glacierEdge[x] - 1];
						
						if (aboveCellState > 40) {
							
							this.game.controller.byHurricane = false;
							this.game.controller.removeUnitAt((this.glacierEdge[x] - 1), (x - 1));
						}
						
						if (aboveCellState == 3 || aboveCellState == 4 || aboveCellState == 7 || aboveCellState == 8 || aboveCellState == 11 || aboveCellState == 12) {
							
						} else {
							this.cells[x - 1][this.glacierEdge[x] - 1] = 14;
							this.cellData[x - 1][this.glacierEdge[x] - 1] = 0;
						}
					}
					
					if (this.glacierEdge[x] > 0) {
						this.glacierEdge[x]--;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
	}
	
	public void raiseSea() {
		int x = 0;
		int tmp = 0;
		
		try {
			if (this.seaEdge[x] < this.seaEdge[x + 1] && tmp != 47 && tmp != 45) {
				if ((this.game.canvas.random.nextInt() & 255) < 64) {
					try {
						byte cellState = this.cells[this.seaEdge[x]][x];
						
						if ((this.game.canvas.random.nextInt() & 255) < 128) {
							this.cells[this.seaEdge[x]][x] = 3;
						} else {
							this.cells[this.seaEdge[x]][x] = 4;
						} 
						
						this.cells[this.seaEdge[x] + 1][x] = 12;
						
						switch(this.cells[this.seaEdge[x] + 1][x]) {
						case 7:
							this.cells[this.seaEdge[x] + 1][x] = 12;
							break;
						case 8:
							this.cells[this.seaEdge[x] + 1][x] = 11;
						}
						
						if (this.seaEdge[x] < 63) {
							this.seaEdge[x]++;
						}
					} catch (Exception e) {}
				}
			}
			
			// Inner columns follow the same rule as column 0. The path drops a row where the right
			// neighbour's row is larger, at odds 64/256, unless the cell below-left is 47.
			for (x = 1; x < 63; x++) {
				try {
					// seaEdge[x] + 1 can reach 64. The throw then skips only this column.
					byte aboveLeftCellState = this.cells[this.seaEdge[x] + 1][x - 1];
					
					if (this.seaEdge[x] < this.seaEdge[x + 1] && aboveLeftCellState != 47) {
						if ((this.game.canvas.random.nextInt() & 255) < 64) {
							try {
								byte cellState = this.cells[this.seaEdge[x]][x];
								
								if ((this.game.canvas.random.nextInt() & 255) < 128) {
									this.cells[this.seaEdge[x]][x] = 3;
								} else {
									this.cells[this.seaEdge[x]][x] = 4;
								}
								
								// Below the boundary, 7 becomes 12 and 8 becomes 11, so the rise
								// follows the new boundary.
								switch(this.cells[this.seaEdge[x] + 1][x]) {
								case 7:
									this.cells[this.seaEdge[x] + 1][x] = 12;
									break;
								case 8:
									this.cells[this.seaEdge[x] + 1][x] = 11;
								}

								switch(this.cells[this.seaEdge[x]][x - 1]) {
								case 12:
									this.cells[this.seaEdge[x]][x - 1] = 11;
									break;
								default:
									this.cells[this.seaEdge[x]][x - 1] = 8;
								}
								
								byte aboveCellState = this.cells[this.seaEdge[x] + 1][x - 1];
								
								if (aboveCellState > 40) {
									
									this.game.controller.byHurricane = false;
									this.game.controller.removeUnitAt((x - 1), (this.seaEdge[x] + 1));
								}
								
								this.cells[this.seaEdge[x] + 1][x - 1] = 7;
								this.cellData[this.seaEdge[x]][x] = 0;
								
								if (this.seaEdge[x] < 63) {
									this.seaEdge[x]++;
								}
							} catch (Exception e) {}
						}
					}
				} catch (Exception e) {}
			}
			
			// After the loop x is 63, the last column.
			if (this.cells[this.seaEdge[x] + 1][x - 1] != 47 && (this.game.canvas.random.nextInt() & 255) < 64) {
				try {
					byte cellState = this.cells[this.seaEdge[x]][x];
					
					if ((this.game.canvas.random.nextInt() & 255) < 128) {
						this.cells[this.seaEdge[x]][x] = 3;
					} else {
						this.cells[this.seaEdge[x]][x] = 4;
					}
					
					this.cells[this.seaEdge[x] + 1][x] = 12;
					
					switch(this.cells[this.seaEdge[x]][x - 1]) {
					case 7:
						this.cells[this.seaEdge[x]][x - 1] = 8;
						break;
					case 12:
						this.cells[this.seaEdge[x]][x - 1] = 11;
						break;
					}
					
					byte aboveCellState = this.cells[this.seaEdge[x] + 1][x - 1];
					
					if (aboveCellState > 40) {
						
						this.game.controller.byHurricane = false;
						this.game.controller.removeUnitAt((x - 1), (this.seaEdge[x] + 1));
					}
					
					this.cells[this.seaEdge[x] + 1][x - 1] = 7;
					this.cellData[this.seaEdge[x]][x] = 0;
					
					if (this.seaEdge[x] < 63) {
						this.seaEdge[x]++;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
	}
	
	public void advanceDesert() {
		for (int x = 63; x >= 0; x--) {
			int neighbourEdge;
			
			if (x > 0) {
				// At x 0 the column is compared with its own value plus one, so the test always
				// holds there.
				neighbourEdge = this.desertEdge[x - 1];
			} else {
				neighbourEdge = this.desertEdge[x] + 1;
			}
			
			byte aboveCellState = this.cells[x][this.desertEdge[x] + 1];
			
			if (this.desertEdge[x] < neighbourEdge && aboveCellState != 51 && aboveCellState != 45) {
				if ((this.game.canvas.random.nextInt() & 255) < 64) {
					try {
						if (this.desertEdge[x] < 62) {
							this.desertEdge[x]++;
						}
						
						// At x 0 this read throws after the raise above, so only the raise takes
						// effect.
						byte aboveLeftCellState = this.cells[x - 1][this.desertEdge[x] - 1];
						
						// Sea cells are left as they are, and so are the glacier cells 9, 13
						// to 16 and 20.
						if (aboveLeftCellState == 3 || aboveLeftCellState == 4 || aboveLeftCellState == 7 || aboveLeftCellState == 8 || aboveLeftCellState == 11 || aboveLeftCellState == 12 || aboveLeftCellState == 9 || (aboveLeftCellState >= 13 && aboveLeftCellState <= 16) || aboveLeftCellState == 20) {
							
						} else {
							if ((this.game.canvas.random.nextInt() & 255) < 32) {
								this.cells[x - 1][this.desertEdge[x] - 1] = 6;
							} else {
								this.cells[x - 1][this.desertEdge[x] - 1] = 2;
							}
							
							this.cellData[x - 1][this.desertEdge[x] - 1] = 0;
							byte cellState = this.cells[x][this.desertEdge[x]];
							
							if (cellState > 40) {
								
								this.game.controller.byHurricane = false;
								this.game.controller.removeUnitAt(this.desertEdge[x], x);
							}
							
							if (cellState == 3 || cellState == 4 || cellState == 7 || cellState == 8 || cellState == 11 || cellState == 12 || cellState == 9 || (cellState >= 13 && cellState <= 16) || cellState == 20) {
								
							} else {
								this.cells[x][this.desertEdge[x]] = 10;
								this.cellData[x][this.desertEdge[x]] = 0;
							}
						}
					} catch (Exception e) {}
				}
			}
		}
	}
}
