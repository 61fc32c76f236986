package com.cyvevo.books.dataholder;

interface GeneratorThumbnail {
    byte[] generate(String path, int w, int h, boolean removeAfterCreate);
}
