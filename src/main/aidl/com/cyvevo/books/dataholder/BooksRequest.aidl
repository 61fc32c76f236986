package com.cyvevo.books.dataholder;

import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

interface BooksRequest {
    void openDb(out RpcErrorState err);
    void closeDb(out RpcErrorState err);
    int getCountBooks(in SortFilterState filter, boolean realOnly, out RpcErrorState err);
    long[] getBooks(int offset, int count, in SortFilterState filter, boolean realOnly, out RpcErrorState err);
    BookT[] getRealBooksWithRealTags(in long[] ids, boolean withPaths, in String[] tagNames, out RpcErrorState err);
    boolean fileWasDeleted(String absPath, boolean notify, out RpcErrorState err);
}
