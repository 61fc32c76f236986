package com.cyvevo.bookshelf.lib;

parcelable BookT;
